/*
 * Collects the definitions that `#loader mmdlib` scripts add during a single call to load, then
 * packages them for MaterialExtensions. load clears the working maps, sets catalog, runs the
 * scripts, clears catalog again, copies ids, tags, bases and resource options into immutable
 * volatile snapshots, and returns a Definitions built from the working maps. Every add, module and
 * resources call first goes through catalog(), so it throws unless a load is running, and each add
 * rejects an id that was already added. After load, the result methods use the recorded ids to
 * look up MMDLib's built results in sorted order.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.zencode.scriptrun.ScriptRunConfiguration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.Logger;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.factories.MaterialFactory;
import zone.moddev.mc.lib.common.types.CreativeTabDefinition;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.SoundDefinition;
import zone.moddev.mc.lib.common.types.SoundTypeDefinition;
import zone.moddev.mc.lib.common.types.StandaloneBlock;
import zone.moddev.mc.lib.common.types.StandaloneFluid;
import zone.moddev.mc.lib.common.types.StandaloneItem;

/**
 * Accumulates every `#loader mmdlib` definition - materials, blocks, items,
 * fluids, creative tabs, sounds, sound sets, item tags, module bases and
 * resource options - then hands the collected definitions to
 * MaterialExtensions.
 */
final class ScriptDefinitions {
    /**
     * Loader name shared by the ZenRegister annotations and the script run, so only scripts
     * declaring this loader execute during load.
     */
    static final String LOADER = "mmdlib";
    /**
     * Source id passed to the script run configuration.
     */
    static final ResourceLocation LOAD_SOURCE = ResourceLocation.fromNamespaceAndPath(LOADER, "item_generation");

    /**
     * Working maps filled by scripts; LinkedHashMap keeps the order in which the scripts added
     * entries.
     */
    private static final Map<ResourceLocation, MMDMaterial> materials = new LinkedHashMap<>();
    private static final Map<ResourceLocation, StandaloneBlock> blocks = new LinkedHashMap<>();
    private static final Map<ResourceLocation, StandaloneItem> items = new LinkedHashMap<>();
    private static final Map<ResourceLocation, StandaloneFluid> fluids = new LinkedHashMap<>();
    private static final Map<ResourceLocation, CreativeTabDefinition> tabs = new LinkedHashMap<>();
    private static final Map<ResourceLocation, SoundDefinition> sounds = new LinkedHashMap<>();
    private static final Map<ResourceLocation, SoundTypeDefinition> soundTypes = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Set<ResourceLocation>> itemTags = new LinkedHashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> basedOn = new LinkedHashMap<>();
    /**
     * Snapshots written once at the end of each load; volatile so unsynchronized readers see the
     * finished immutable copy.
     */
    private static volatile Set<ResourceLocation> materialIds = Set.of();
    private static volatile Set<ResourceLocation> blockIds = Set.of();
    private static volatile Set<ResourceLocation> itemIds = Set.of();
    private static volatile Set<ResourceLocation> fluidIds = Set.of();
    private static volatile Map<ResourceLocation, Set<ResourceLocation>> builtItemTags = Map.of();
    private static volatile Map<ResourceLocation, ResourceLocation> builtBasedOn = Map.of();
    /**
     * Keyed by ScriptResourceOptions.key(kind, id) rather than by id alone, so one id can carry
     * options for several kinds.
     */
    private static final Map<String, ScriptResourceOptions> resources = new LinkedHashMap<>();
    private static volatile Map<String, ScriptResourceOptions> builtResources = Map.of();
    /**
     * Non-null only while load is running the scripts; it doubles as the "load in progress" flag
     * that catalog() checks.
     */
    private static MaterialExtensions catalog;

    /**
     * Falls back to ScriptResourceOptions.DEFAULT when nothing was recorded for that kind and id.
     */
    static ScriptResourceOptions resourceOptions(String kind, ResourceLocation id) {
        return resourceOptions().getOrDefault(ScriptResourceOptions.key(kind, id), ScriptResourceOptions.DEFAULT);
    }

    static Map<String, ScriptResourceOptions> resourceOptions() {
        // During a run this copies the live map, so a script sees options added earlier in the
        // same run; afterwards it returns the last snapshot.
        return catalog == null ? builtResources : Map.copyOf(resources);
    }

    static void resources(String kind, ResourceLocation id, ScriptResourceOptions options) {
        // Guard first, so a call outside a run throws before storing anything; a repeated kind and
        // id replaces the earlier options.
        catalog();
        resources.put(ScriptResourceOptions.key(kind, id), options);
    }

    private ScriptDefinitions() {}

    /**
     * Synchronized on the class, the same lock the add methods take while the scripts call them
     * during the run.
     */
    static synchronized MaterialExtensions.Definitions load(MaterialExtensions api) {
        Logger logger = CraftTweakerAPI.getLogger(LOADER);
        logger.info("Running MMDLib definition scripts");
        // Clears leftovers from a previous load. itemTags, basedOn and resources are cleared only
        // here, so their contents stay until the next load.
        materials.clear();
        blocks.clear();
        items.clear();
        fluids.clear();
        tabs.clear();
        sounds.clear();
        soundTypes.clear();
        itemTags.clear();
        basedOn.clear();
        resources.clear();
        // Set before the run so the add methods accept calls from the scripts.
        catalog = api;
        try {
            CraftTweakerAPI.getScriptRunManager()
                    .createScriptRun(new ScriptRunConfiguration(
                            LOADER,
                            LOAD_SOURCE,
                            ScriptRunConfiguration.RunKind.EXECUTE))
                    .execute();
        } catch (VirtualMachineError fatal) {
            // VirtualMachineError, such as OutOfMemoryError, propagates. Any other failure is only
            // logged, and load still returns whatever the scripts added before it failed.
            throw fatal;
        } catch (Throwable ex) {
            logger.error("Error running MMDLib definition scripts", ex);
        } finally {
            // Reset in finally, so calls made after the run throw even when the run failed.
            catalog = null;
        }
        logger.info(
                "MMDLib scripts built {} materials, {} blocks, {} items and {} fluids",
                materials.size(),
                blocks.size(),
                items.size(),
                fluids.size());
        // Snapshots are taken after catalog is null, which is the point where itemTags() and
        // resourceOptions() switch to reading these fields.
        materialIds = Set.copyOf(materials.keySet());
        blockIds = Set.copyOf(blocks.keySet());
        itemIds = Set.copyOf(items.keySet());
        fluidIds = Set.copyOf(fluids.keySet());
        builtItemTags = Map.copyOf(itemTags);
        builtBasedOn = Map.copyOf(basedOn);
        builtResources = Map.copyOf(resources);
        MaterialExtensions.Definitions result = new MaterialExtensions.Definitions(
                materials.values(),
                blocks,
                items,
                tabs,
                sounds,
                soundTypes,
                fluids);
        // The working maps are emptied once the result exists; the id snapshots above keep what
        // the result methods need.
        materials.clear();
        blocks.clear();
        items.clear();
        fluids.clear();
        tabs.clear();
        sounds.clear();
        soundTypes.clear();
        return result;
    }

    static synchronized MaterialExtensions catalog() {
        // Thrown whenever no run is active, for example when a builder is constructed after
        // startup.
        if (catalog == null)
            throw new IllegalStateException("MMDLib definitions can only be built from #loader " + LOADER + " scripts at startup");
        return catalog;
    }

    static synchronized void add(MMDMaterial material) {
        catalog();
        // A material without a name throws NoSuchElementException. A duplicate id throws and keeps
        // the first material.
        ResourceLocation id = material.name().orElseThrow();
        if (materials.putIfAbsent(id, material) != null)
            throw new IllegalStateException("Material " + id + " is already built");
    }

    static synchronized void add(ResourceLocation id, CreativeTabDefinition tab) {
        catalog();
        if (tabs.putIfAbsent(id, tab) != null)
            throw new IllegalStateException("Creative tab " + id + " is already built");
    }

    static synchronized void add(ResourceLocation id, SoundDefinition sound) {
        catalog();
        if (sounds.putIfAbsent(id, sound) != null)
            throw new IllegalStateException("Sound event " + id + " is already built");
    }

    static synchronized void add(ResourceLocation id, SoundTypeDefinition set) {
        catalog();
        if (soundTypes.putIfAbsent(id, set) != null)
            throw new IllegalStateException("Sound set " + id + " is already built");
    }

    static Map<ResourceLocation, SoundDefinition> soundFiles() {
        // These three delegate to catalog(), so they only work during a run.
        return catalog().soundFiles();
    }

    static Map<ResourceLocation, SoundTypeDefinition> soundTypeFiles() {
        return catalog().soundTypeFiles();
    }

    static Map<ResourceLocation, CreativeTabDefinition> creativeTabFiles() {
        return catalog().creativeTabFiles();
    }

    static synchronized void add(ResourceLocation id, StandaloneBlock block) {
        catalog();
        if (blocks.putIfAbsent(id, block) != null)
            throw new IllegalStateException("Block " + id + " is already built");
    }

    static synchronized void add(ResourceLocation id, StandaloneFluid fluid) {
        catalog();
        if (fluids.putIfAbsent(id, fluid) != null)
            throw new IllegalStateException("Fluid " + id + " is already built");
    }

    static synchronized void add(ResourceLocation id, StandaloneItem item, Set<ResourceLocation> tags) {
        catalog();
        // A duplicate item throws before its tags are written, so the first item's tags stay in
        // place.
        if (items.putIfAbsent(id, item) != null)
            throw new IllegalStateException("Item " + id + " is already built");
        // Set.copyOf takes an immutable copy and throws on null elements.
        itemTags.put(id, Set.copyOf(tags));
    }

    static synchronized void module(ResourceLocation id, ResourceLocation base, Set<ResourceLocation> tags) {
        catalog();
        // A repeated id replaces its base. An empty tag set leaves any tags already recorded for
        // the id untouched.
        basedOn.put(id, base);
        if (!tags.isEmpty())
            itemTags.put(id, Set.copyOf(tags));
    }

    static Map<ResourceLocation, Set<ResourceLocation>> itemTags() {
        // Uses the same live-or-snapshot switch as resourceOptions().
        return catalog == null ? builtItemTags : Map.copyOf(itemTags);
    }

    static Map<ResourceLocation, ResourceLocation> basedOn() {
        // Always the snapshot, so during a run this returns the previous load's bases, or an empty
        // map before the first load.
        return builtBasedOn;
    }

    static List<MaterialFactory.Result> itemResults() {
        Map<ResourceLocation, MaterialFactory.Result> result = MMDLib.standaloneItems();
        // Sorts the recorded ids and drops those with no entry in MMDLib's map. For example, ids
        // {b:x, a:y} with only a:y present give a one-element list for a:y.
        return itemIds.stream()
                .sorted()
                .map(result::get)
                .filter(Objects::nonNull)
                .toList();
    }

    static List<MaterialFactory.Result> materialResults() {
        Map<ResourceLocation, MaterialFactory.Result> result = MMDLib.loadedMaterials();
        // Same lookup as itemResults, against the loaded materials.
        return materialIds.stream()
                .sorted()
                .map(result::get)
                .filter(Objects::nonNull)
                .toList();
    }

    static List<MaterialFactory.Result> fluidResults() {
        Map<ResourceLocation, MaterialFactory.Result> result = MMDLib.standaloneFluids();
        // Same lookup as itemResults, against the standalone fluids.
        return fluidIds.stream()
                .sorted()
                .map(result::get)
                .filter(Objects::nonNull)
                .toList();
    }

    static List<MaterialFactory.Result> blockResults() {
        Map<ResourceLocation, MaterialFactory.Result> result = MMDLib.standaloneBlocks();
        // Same lookup as itemResults, against the standalone blocks.
        return blockIds.stream()
                .sorted()
                .map(result::get)
                .filter(Objects::nonNull)
                .toList();
    }
}
