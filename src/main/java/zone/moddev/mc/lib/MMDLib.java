/*
 * Serves as the mod's entry point. The constructor attaches configuration, deferred registers and
 * event listeners to the mod bus, then schedules `loadDefinitions` as construct-time work.
 * `loadDefinitions` reads definition directories from every mod file and rebuilds lookup maps from
 * item and block names to their definitions and owning materials. It then publishes those maps
 * through static volatile fields and queues this mod's own tabs, sounds and materials with the
 * runtime registrar. `publishDefinitions` later reads the same fields on each `RegisterEvent`, and
 * `ItemEventBridge` reads them through lookups. Until loading finishes, every map is empty.
 */
package zone.moddev.mc.lib;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;

import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.api.MaterialRegistration;
import zone.moddev.mc.lib.common.factories.MaterialFactory;
import zone.moddev.mc.lib.common.fluid.FluidBottles;
import zone.moddev.mc.lib.common.item.CapacitorUpgradeItem;
import zone.moddev.mc.lib.common.item.GearboxUpgradeItem;
import zone.moddev.mc.lib.common.item.RangeUpgradeItem;
import zone.moddev.mc.lib.common.loading.DefinitionLoader;
import zone.moddev.mc.lib.common.recipes.CrushingRecipe;
import zone.moddev.mc.lib.common.runtime.ItemEventBridge;
import zone.moddev.mc.lib.common.runtime.MaterialTagPack;
import zone.moddev.mc.lib.common.runtime.ModCreativeTabs;
import zone.moddev.mc.lib.common.runtime.RuntimeContentRegistrar;
import zone.moddev.mc.lib.common.runtime.SoundTypes;
import zone.moddev.mc.lib.common.types.CreativeTabDefinition;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.SoundDefinition;
import zone.moddev.mc.lib.compat.CraftTweaker.CraftTweakerInit;
import zone.moddev.mc.lib.gui.Screens;
import zone.moddev.mc.lib.gui.runtime.ScreenRuntime;
import zone.moddev.mc.lib.machine.neoforge.MachineComponents;
import zone.moddev.mc.lib.machine.neoforge.MachineContent;
import zone.moddev.mc.lib.machine.neoforge.MachinePartsLoader;

/**
 * MMDLib entry point.
 */
@Mod(MMDLib.MODID)
public class MMDLib {
    public static final String MODID = "mmdlib";
    public static final Logger LOGGER = LogUtils.getLogger();

    public static final DeferredRegister<net.minecraft.world.level.block.Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, MODID);
    public static final DeferredRegister<net.minecraft.world.item.Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, MODID);
    /**
     * These three upgrade items are added to `ITEMS` during class initialisation, before the
     * constructor attaches `ITEMS` to the bus.
     */
    public static final DeferredHolder<net.minecraft.world.item.Item, GearboxUpgradeItem> GEARBOX_UPGRADE =
            ITEMS.register("gearbox_upgrade", GearboxUpgradeItem::new);
    public static final DeferredHolder<net.minecraft.world.item.Item, CapacitorUpgradeItem> CAPACITOR_UPGRADE =
            ITEMS.register("capacitor_upgrade", CapacitorUpgradeItem::new);
    public static final DeferredHolder<net.minecraft.world.item.Item, RangeUpgradeItem> RANGE_UPGRADE =
            ITEMS.register("range_upgrade", RangeUpgradeItem::new);

    /**
     * Created once per mod instance; `loadDefinitions` feeds it the creative tabs, sounds and
     * materials in this mod's namespace.
     */
    private final RuntimeContentRegistrar runtime;
    /**
     * Kept per instance and attached to the bus in the constructor. Block-entity handles are added
     * to it during `loadDefinitions`, so that work has to finish before the block-entity registry
     * event fires.
     */
    private final DeferredRegister<BlockEntityType<?>> machineTypes =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);

    /**
     * Each map starts as an empty immutable map and is only ever replaced whole, never mutated.
     * `volatile` makes a replacement visible to other threads, and readers see either the empty
     * map or the full loaded one.
     */
    private static volatile Map<ResourceLocation, MMDItem> itemDefinitions = Map.of();
    private static volatile Map<ResourceLocation, MMDMaterial> itemMaterials = Map.of();
    private static volatile Map<ResourceLocation, MaterialFactory.Result> loadedMaterials = Map.of();
    private static volatile Map<ResourceLocation, MaterialFactory.Result> standaloneBlocks = Map.of();
    private static volatile Map<ResourceLocation, MaterialFactory.Result> standaloneItems = Map.of();
    private static volatile Map<ResourceLocation, MaterialFactory.Result> standaloneFluids = Map.of();
    private static volatile Map<ResourceLocation, SoundDefinition> sounds = Map.of();
    private static volatile Map<ResourceLocation, CreativeTabDefinition> creativeTabs = Map.of();
    private static volatile Map<ResourceLocation, MMDBlock> blockDefinitions = Map.of();
    private static volatile Map<ResourceLocation, MMDMaterial> blockMaterials = Map.of();

    /**
     * Returns the snapshot current at call time; a caller that keeps the reference will not see a
     * later replacement.
     */
    public static Map<ResourceLocation, MMDItem> itemDefinitions() {
        return itemDefinitions;
    }

    public static Map<ResourceLocation, MMDMaterial> itemMaterials() {
        return itemMaterials;
    }

    public static Map<ResourceLocation, MaterialFactory.Result> loadedMaterials() {
        return loadedMaterials;
    }

    public static Map<ResourceLocation, MaterialFactory.Result> standaloneBlocks() {
        return standaloneBlocks;
    }

    public static Map<ResourceLocation, MaterialFactory.Result> standaloneItems() {
        return standaloneItems;
    }

    public static Map<ResourceLocation, MaterialFactory.Result> standaloneFluids() {
        return standaloneFluids;
    }

    public static Map<ResourceLocation, SoundDefinition> sounds() {
        return sounds;
    }

    public static Map<ResourceLocation, CreativeTabDefinition> creativeTabs() {
        return creativeTabs;
    }

    public MMDLib(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, MMDLibConfig.SERVER_SPEC);
        ScreenRuntime.register(modBus);
        MachineContent.register(modBus);
        ModCreativeTabs.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        machineTypes.register(modBus);

        // Uses the same `MaterialExtensions.GLOBAL` instance that `loadDefinitions` passes to
        // `DefinitionLoader`, so queued results and the registrar share extensions.
        runtime = new RuntimeContentRegistrar(MODID, MaterialExtensions.GLOBAL, modBus);
        CrushingRecipe.TYPES.register(modBus);
        CrushingRecipe.SERIALIZERS.register(modBus);
        MachineComponents.TYPES.register(modBus);
        // `MachinePartsLoader` listens on the game bus, not the mod bus, unlike the registers
        // above.
        NeoForge.EVENT_BUS.addListener(MachinePartsLoader::register);
        modBus.addListener(zone.moddev.mc.lib.util.Registries::register);
        FluidBottles.register(modBus);
        modBus.addListener(MaterialTagPack::register);
        // The CraftTweaker integration is only referenced when that mod is present.
        if (ModList.get().isLoaded("crafttweaker")) {
            CraftTweakerInit.register(modBus);
        }
        // Receives the `RegisterEvent` for every registry; each call hands the event to all the
        // publish calls below.
        modBus.addListener(this::publishDefinitions);
        // Loading runs as enqueued work after the construct event is dispatched, rather than
        // inside the listener itself.
        modBus.addListener((final FMLConstructModEvent event) -> event.enqueueWork(this::loadDefinitions));
        // Lookups read the current maps, which are replaced once definitions have loaded.
        new ItemEventBridge(MaterialExtensions.GLOBAL.events(), id -> itemDefinitions.get(id),
                id -> itemMaterials.get(id), id -> blockDefinitions.get(id), id -> blockMaterials.get(id))
                .register(NeoForge.EVENT_BUS);
    }

    /**
     * Builds one `SourceRoot` per qualifying mod file, loads everything in one pass, indexes the
     * results, publishes them, then validates sounds before queuing this mod's content.
     */
    private void loadDefinitions() {
        var roots = new ArrayList<DefinitionLoader.SourceRoot>();
        for (var modFile : ModList.get().getModFiles()) {
            var file = modFile.getFile();
            var root = file.findResource(MODID);
            // Skips files that have no `mmdlib` resource directory and files that declare no mods,
            // since there would be no namespace to assign.
            if (!java.nio.file.Files.isDirectory(root) || modFile.getMods().isEmpty()) {
                continue;
            }
            // A file with several mods uses its first mod's id. For example, a jar declaring mods
            // `a` and `b` loads its definitions under namespace `a`.
            String namespace = modFile.getMods().getFirst().getModId();
            // The module's class loader lets definitions resolve classes from their own mod. If a
            // file has no module in the game layer, the whole load fails.
            var module = FMLLoader.getGameLayer().findModule(modFile.moduleName())
                    .orElseThrow(() -> new IllegalStateException("Cannot find module for definitions in " + file.getFileName()));
            roots.add(new DefinitionLoader.SourceRoot(namespace, root, module.getClassLoader()));
        }

        // The predicate lets the loader test whether another mod is present.
        var loaded = DefinitionLoader.load(roots, MaterialExtensions.GLOBAL, id -> ModList.get().isLoaded(id));
        var cachedItems = new HashMap<ResourceLocation, MMDItem>();
        var owners = new HashMap<ResourceLocation, MMDMaterial>();
        var blockCache = new HashMap<ResourceLocation, MMDBlock>();
        var blockOwners = new HashMap<ResourceLocation, MMDMaterial>();
        // Flattens the four result kinds in a fixed order: materials, standalone blocks,
        // standalone items, standalone fluids. When two results define the same name, the later
        // `put` wins.
        var allResults = new ArrayList<>(loaded.materials().values());
        allResults.addAll(loaded.standalone().values());
        allResults.addAll(loaded.standaloneItems().values());
        allResults.addAll(loaded.standaloneFluids().values());
        for (var result : allResults) {
            var content = result.content();
            var mat = result.material();
            var mine = new ArrayList<>(content.items().values());
            mine.addAll(content.extraItems().values());
            var myBlocks = new ArrayList<>(content.blocks().values());
            myBlocks.addAll(content.extraBlocks().values());
            // A block's own item is appended to the item list. The block is then found in the
            // block maps and its item in the item maps, both with the same owning material.
            for (var block : myBlocks) {
                blockCache.put(block.name(), block);
                blockOwners.put(block.name(), mat);
                if (block.item() != null) {
                    mine.add(block.item());
                }
            }
            for (var item : mine) {
                cachedItems.put(item.name(), item);
                owners.put(item.name(), mat);
            }
        }
        // `Map.copyOf` gives immutable copies and rejects null keys or values, so a definition
        // with a null name or owner fails loading here.
        itemDefinitions = Map.copyOf(cachedItems);
        itemMaterials = Map.copyOf(owners);
        blockDefinitions = Map.copyOf(blockCache);
        blockMaterials = Map.copyOf(blockOwners);
        // These maps are stored exactly as the loader returned them, without a copy.
        loadedMaterials = loaded.materials();
        standaloneBlocks = loaded.standalone();
        standaloneItems = loaded.standaloneItems();
        standaloneFluids = loaded.standaloneFluids();
        sounds = loaded.sounds();
        // Installed before `checkBlockSounds` so that sound types defined by the loaded content
        // count as known during validation.
        SoundTypes.install(loaded.soundTypes());
        creativeTabs = loaded.creativeTabs();
        // Only tabs in this mod's namespace are queued; tabs from other namespaces stay in
        // `creativeTabs` for lookup only.
        creativeTabs.forEach((id, tab) -> {
            if (id.getNamespace().equals(MODID)) {
                runtime.queueTab(id, tab);
            }
        });
        // Runs before anything is queued for sounds or materials, so an unknown sound set stops
        // loading first.
        checkBlockSounds(blockCache, blockOwners);
        sounds.forEach((id, definition) -> {
            if (id.getNamespace().equals(MODID)) {
                runtime.queueSound(id, definition);
            }
        });
        // A result whose material has no name throws here. Only materials in this mod's namespace
        // reach the registrar.
        allResults.stream()
                .filter(material -> material.material().name().orElseThrow().getNamespace().equals(MODID))
                .forEach(runtime::queue);
        // Must follow the queuing above, since the handles come from queued content; each is added
        // to `machineTypes` before registration.
        runtime.blockEntityHandles().values().forEach(handle -> handle.register(machineTypes));
        MachineContent.load(roots);
        // Runs after `MachineContent.load`, so validation sees the loaded machine content.
        ScreenRuntime.validate();
        LOGGER.info("Loaded MMDLib definitions: {} item modules, {} block modules, {} fluid modules, {} extension files, "
                        + "{} materials, {} standalone blocks, {} standalone items, {} standalone fluids, "
                        + "{} sound events, {} creative tabs, {} screens",
                loaded.modules().items().size(), loaded.modules().blocks().size(),
                loaded.modules().fluids().size(), loaded.extensions().size(),
                loadedMaterials.size(), standaloneBlocks.size(), standaloneItems.size(),
                standaloneFluids.size(), sounds.size(), creativeTabs.size(), Screens.all().size());
    }

    // Fails loading when a block or material names a sound set that SoundTypes doesn't know.
    private static void checkBlockSounds(Map<ResourceLocation, MMDBlock> modules,
            Map<ResourceLocation, MMDMaterial> owners) {
        // Checks each block in turn, and the first unknown sound set aborts loading with that
        // block's id.
        modules.forEach((id, module) -> {
            String sound = module.properties().sound();
            if (!SoundTypes.exists(sound)) {
                throw new IllegalArgumentException(
                        "Block " + id + " names an unknown sound set: " + sound);
            }
        });
        // `distinct` checks each material once, even though many blocks share the same owner.
        owners.values().stream().distinct().forEach(material ->
                material.runtime().blockSound().filter(sound -> !SoundTypes.exists(sound)).ifPresent(sound -> {
            throw new IllegalArgumentException("Material " + material.name().orElseThrow()
                    + " names an unknown block_sound: " + sound);
        }));
    }

    private void publishDefinitions(RegisterEvent event) {
        // Extension callbacks are published first, then material results, then the three
        // standalone kinds.
        MaterialRegistration.publishCallbacks(event, MaterialExtensions.GLOBAL);
        loadedMaterials.values().forEach(result -> MaterialRegistration.publishDefinitions(event, result));
        standaloneBlocks.values().forEach(result -> MaterialRegistration.publishStandalone(event, result));
        standaloneItems.values().forEach(result -> MaterialRegistration.publishStandalone(event, result));
        standaloneFluids.values().forEach(result -> MaterialRegistration.publishStandalone(event, result));
    }
}
