/*
 * Keeps the tables that map IDs to item and block types, data modules, runtime implementations and
 * fluid modules, along with named definition sources and the current creative tab, sound and sound
 * type definitions. Registration methods check the ID and the required mod ID, and reject a taken
 * ID unless a replace flag is passed. Module registration wraps each module in a factory that
 * points back to this registry. To plan a material, its parts are resolved through an immutable
 * snapshot of the item and block maps, filtered by installed mods in planner and turned into
 * templates; extend then separates parts outside the bundled catalog, and queueItem/queueBlock
 * check each definition before handing creation to a DeferredRegister. Storage uses concurrent
 * maps, a copy-on-write list and volatile immutable maps, so readers see whole values.
 */
package zone.moddev.mc.lib.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import zone.moddev.mc.lib.common.builders.EntityBuilder;
import zone.moddev.mc.lib.common.builders.MaterialContentPlanner;
import zone.moddev.mc.lib.common.modules.DataModules;
import zone.moddev.mc.lib.common.modules.ModuleFactories;
import zone.moddev.mc.lib.common.types.CreativeTabDefinition;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialContentPlan;
import zone.moddev.mc.lib.common.types.MaterialPart;
import zone.moddev.mc.lib.common.types.MaterialParts;
import zone.moddev.mc.lib.common.types.PartMetadata;
import zone.moddev.mc.lib.common.types.PartRegistry;
import zone.moddev.mc.lib.common.types.SoundDefinition;
import zone.moddev.mc.lib.common.types.SoundTypeDefinition;
import zone.moddev.mc.lib.common.types.StandaloneBlock;
import zone.moddev.mc.lib.common.types.StandaloneFluid;
import zone.moddev.mc.lib.common.types.StandaloneItem;

/** Registry for material part types, modules, implementations and definition sources. */
public final class MaterialExtensions {
    /** Shared registry with the bundled modules and implementations installed. */
    public static final MaterialExtensions GLOBAL = new MaterialExtensions();

    /**
     * Pairs the factory for an item type with the mod ID that must be installed for it; an empty
     * Optional means no mod is needed, which available treats as always available.
     */
    public record ItemType(ItemTypeFactory<?> factory, Optional<String> requiredMod) {}
    /**
     * Block counterpart of ItemType; available reads requiredMod from it for every registered part
     * whose kind is not ITEM.
     */
    public record BlockType(BlockTypeFactory<?> factory, Optional<String> requiredMod) {}

    /**
     * Everything one DefinitionSource loads: materials plus standalone blocks, items, creative
     * tabs, sounds, sound types and fluids, keyed by ID.
     */
    public record Definitions(
            Collection<MMDMaterial> materials,
            Map<ResourceLocation, StandaloneBlock> standaloneBlocks,
            Map<ResourceLocation, StandaloneItem> standaloneItems,
            Map<ResourceLocation, CreativeTabDefinition> creativeTabs,
            Map<ResourceLocation, SoundDefinition> sounds,
            Map<ResourceLocation, SoundTypeDefinition> soundTypes,
            Map<ResourceLocation, StandaloneFluid> standaloneFluids) {
        /**
         * Shared instance with every collection empty, usable by a source that contributes
         * nothing.
         */
        public static final Definitions EMPTY = new Definitions(
                List.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of());

        /**
         * Copies each argument into an unmodifiable collection, so later changes to the caller's
         * maps do not reach the record; List.copyOf and Map.copyOf throw NullPointerException on a
         * null collection, element, key or value.
         */
        public Definitions {
            materials = List.copyOf(materials);
            standaloneBlocks = Map.copyOf(standaloneBlocks);
            standaloneItems = Map.copyOf(standaloneItems);
            creativeTabs = Map.copyOf(creativeTabs);
            sounds = Map.copyOf(sounds);
            soundTypes = Map.copyOf(soundTypes);
            standaloneFluids = Map.copyOf(standaloneFluids);
        }

        /**
         * The shorter constructors fill the trailing collections with empty maps, so the
         * two-argument form ends up with empty items, tabs, sounds, sound types and fluids.
         */
        public Definitions(Collection<MMDMaterial> materials,
                Map<ResourceLocation, StandaloneBlock> standaloneBlocks,
                Map<ResourceLocation, StandaloneItem> standaloneItems,
                Map<ResourceLocation, CreativeTabDefinition> creativeTabs,
                Map<ResourceLocation, SoundDefinition> sounds,
                Map<ResourceLocation, SoundTypeDefinition> soundTypes) {
            this(materials, standaloneBlocks, standaloneItems, creativeTabs,
                    sounds, soundTypes, Map.of());
        }

        public Definitions(Collection<MMDMaterial> materials,
                Map<ResourceLocation, StandaloneBlock> standaloneBlocks,
                Map<ResourceLocation, StandaloneItem> standaloneItems,
                Map<ResourceLocation, CreativeTabDefinition> creativeTabs) {
            this(materials, standaloneBlocks, standaloneItems, creativeTabs, Map.of(), Map.of());
        }

        public Definitions(Collection<MMDMaterial> materials,
                Map<ResourceLocation, StandaloneBlock> standaloneBlocks,
                Map<ResourceLocation, StandaloneItem> standaloneItems) {
            this(materials, standaloneBlocks, standaloneItems, Map.of());
        }

        public Definitions(Collection<MMDMaterial> materials,
                Map<ResourceLocation, StandaloneBlock> standaloneBlocks) {
            this(materials, standaloneBlocks, Map.of());
        }
    }

    /**
     * Produces Definitions and receives the registry, so it can look up types and modules that are
     * already installed.
     */
    @FunctionalInterface
    public interface DefinitionSource {
        Definitions load(MaterialExtensions registry);
    }

    /** Named source of material and data-type definitions. */
    public record NamedSource(String name, DefinitionSource source) {
        /**
         * A null source fails with NullPointerException, and so does a null name when isBlank is
         * called on it; an empty or whitespace-only name fails with IllegalArgumentException.
         */
        public NamedSource {
            Objects.requireNonNull(source);
            if (name.isBlank()) throw new IllegalArgumentException("Definition source needs a name");
        }
    }

    /**
     * Immutable point-in-time copy of the item and block type maps, so part resolution is not
     * disturbed by registrations made meanwhile.
     */
    public record Snapshot(Map<ResourceLocation, ItemType> items, Map<ResourceLocation, BlockType> blocks) {
        public Snapshot {
            items = Map.copyOf(items);
            blocks = Map.copyOf(blocks);
        }

        /**
         * A module-backed factory contributes the part it carries, metadata included; any other
         * factory becomes a bare part with the map key as template ID, the type's required mod and
         * empty metadata.
         */
        public PartRegistry parts() {
            var parts = new ArrayList<MaterialPart>();
            items.forEach((id, type) -> parts.add(type.factory() instanceof ModuleFactories.Reference reference
                    ? reference.part()
                    : new MaterialPart(id, MaterialPart.Kind.ITEM, type.requiredMod(), PartMetadata.EMPTY)));
            blocks.forEach((id, type) -> parts.add(type.factory() instanceof ModuleFactories.Reference reference
                    ? reference.part()
                    : new MaterialPart(id, MaterialPart.Kind.BLOCK, type.requiredMod(), PartMetadata.EMPTY)));
            return new PartRegistry(parts);
        }
    }

    /**
     * Item types by ID; the concurrent map lets putIfAbsent act as an atomic duplicate check.
     */
    private final ConcurrentHashMap<ResourceLocation, ItemType> items = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<ResourceLocation, BlockType> blocks = new ConcurrentHashMap<>();
    private final MaterialEvents events = new MaterialEvents();
    /**
     * Copy-on-write, so definitionSources() can copy the list while a registration adds to it;
     * duplicate-name checks are serialized by the lock on registerDefinitionSource.
     */
    private final List<NamedSource> definitionSources = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Volatile, and replaced as a whole immutable map by its setter, so a reader gets either the
     * old set or the new one, never a mix.
     */
    private volatile Map<ResourceLocation, CreativeTabDefinition> creativeTabFiles = Map.of();
    private volatile Map<ResourceLocation, SoundDefinition> soundFiles = Map.of();
    private volatile Map<ResourceLocation, SoundTypeDefinition> soundTypeFiles = Map.of();
    /**
     * Runtime implementations by ID; the lookups below either return an Optional or throw when an
     * ID is missing.
     */
    private final ConcurrentHashMap<ResourceLocation, ItemImplementation<?>> itemImplementations = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<ResourceLocation, BlockImplementation<?>> blockImplementations = new ConcurrentHashMap<>();
    /**
     * The raw module is kept next to the ItemType that wraps it, so itemModule can return the
     * module by ID.
     */
    private final ConcurrentHashMap<ResourceLocation, DataModules.Item> itemModules = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<ResourceLocation, DataModules.Block> blockModules = new ConcurrentHashMap<>();
    /**
     * Fluid modules are stored only here; they are not parts and do not go through validatePart.
     */
    private final ConcurrentHashMap<ResourceLocation, DataModules.Fluid> fluids = new ConcurrentHashMap<>();

    /**
     * Same as passing true, so the new registry starts with the bundled modules and
     * implementations.
     */
    public MaterialExtensions() { this(true); }

    /**
     * With false the registry starts empty; with true the bundled module catalog is installed
     * first and the standard implementations second, and both receive this instance.
     */
    public MaterialExtensions(boolean installBundled) {
        if (installBundled) {
            zone.moddev.mc.lib.common.modules.ModuleCatalog.bundled().install(this);
            zone.moddev.mc.lib.common.runtime.StandardImplementations.install(this);
        }
    }

    /**
     * Rejects an implementation whose itemClass is null before storing it; putIfAbsent makes a
     * second registration under the same ID fail and keeps the first.
     */
    public <I extends Item> void registerItemImplementation(ResourceLocation id, ItemImplementation<I> implementation) {
        Objects.requireNonNull(implementation.itemClass());
        if (itemImplementations.putIfAbsent(id, implementation) != null) throw new IllegalArgumentException("Duplicate item implementation: " + id);
    }

    public <B extends Block> void registerBlockImplementation(ResourceLocation id, BlockImplementation<B> implementation) {
        Objects.requireNonNull(implementation.blockClass());
        if (blockImplementations.putIfAbsent(id, implementation) != null) throw new IllegalArgumentException("Duplicate block implementation: " + id);
    }

    /**
     * These lookups return an empty Optional for unknown IDs instead of throwing like
     * itemImplementation and blockImplementation.
     */
    public Optional<ItemImplementation<?>> findItemImplementation(ResourceLocation id) { return Optional.ofNullable(itemImplementations.get(id)); }
    public Optional<BlockImplementation<?>> findBlockImplementation(ResourceLocation id) { return Optional.ofNullable(blockImplementations.get(id)); }

    /** Looks up an installed item implementation, failing if none is registered under the ID. */
    public ItemImplementation<?> itemImplementation(ResourceLocation id) {
        var implementation = itemImplementations.get(id);
        if (implementation == null) throw new IllegalStateException("Runtime item implementation not installed: " + id);
        return implementation;
    }

    /** Looks up an installed block implementation, like {@link #itemImplementation}. */
    public BlockImplementation<?> blockImplementation(ResourceLocation id) {
        var implementation = blockImplementations.get(id);
        if (implementation == null) throw new IllegalStateException("Runtime block implementation not installed: " + id);
        return implementation;
    }
    public void registerItemModule(ResourceLocation id, DataModules.Item module) {
        registerItemModule(id, module, false);
    }
    /**
     * The part is validated and the mod ID checked before anything is stored, so a rejected module
     * leaves both maps untouched; with replace the ItemType is overwritten, otherwise a taken ID
     * throws.
     */
    public void registerItemModule(ResourceLocation id, DataModules.Item module, boolean replace) {
        validatePart(module.definition(id), replace);
        checkMod(module.requiredMod());
        // The factory holds this registry and the module ID, so templates and items are built from
        // the module later, not now.
        var type = new ItemType(new ModuleFactories.ItemFactory(this, id, module), module.requiredMod());
        if (replace) items.put(id, type);
        else if (items.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Duplicate item module: " + id);
        // Written after the ItemType and with a plain put, since reaching this line means the ID
        // was free or replace was set.
        itemModules.put(id, module);
    }
    /**
     * Throws IllegalArgumentException, while the implementation lookups throw
     * IllegalStateException.
     */
    public DataModules.Item itemModule(ResourceLocation id) {
        var module = itemModules.get(id);
        if (module == null) throw new IllegalArgumentException("Unknown item module: " + id);
        return module;
    }
    public void registerBlockModule(ResourceLocation id, DataModules.Block module) {
        registerBlockModule(id, module, false);
    }
    /**
     * Same steps as registerItemModule on the block maps: validate, check the mod ID, then store
     * the wrapped factory and the raw module.
     */
    public void registerBlockModule(ResourceLocation id, DataModules.Block module, boolean replace) {
        validatePart(module.definition(id), replace);
        checkMod(module.requiredMod());
        var type = new BlockType(new ModuleFactories.BlockFactory(this, id, module), module.requiredMod());
        if (replace) blocks.put(id, type);
        else if (blocks.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Duplicate block module: " + id);
        blockModules.put(id, module);
    }
    public DataModules.Block blockModule(ResourceLocation id) {
        var module = blockModules.get(id);
        if (module == null) throw new IllegalArgumentException("Unknown block module: " + id);
        return module;
    }
    public void registerFluidModule(ResourceLocation id, DataModules.Fluid module) { registerFluidModule(id, module, false); }
    /**
     * Only the required mod ID is checked; with replace an existing module is overwritten,
     * otherwise a taken ID throws.
     */
    public void registerFluidModule(ResourceLocation id, DataModules.Fluid module, boolean replace) {
        checkMod(module.requiredMod());
        if (replace) fluids.put(id, module);
        else if (fluids.putIfAbsent(id, module) != null) throw new IllegalArgumentException("Duplicate fluid module: " + id);
    }
    public DataModules.Fluid fluidModule(ResourceLocation id) {
        var module = fluids.get(id);
        if (module == null) throw new IllegalArgumentException("Unknown fluid module: " + id);
        return module;
    }
    /**
     * Reports whether a part can be used, given a test for installed mod IDs.
     */
    public boolean available(
            MaterialPart part,
            java.util.function.Predicate<String> installed) {
        // The required mod comes from the registered type when one exists: the ITEM kind looks in
        // items, any other kind in blocks.
        ResourceLocation id = part.templateId();
        // null here means no registered type, which differs from an empty Optional meaning the
        // type needs no mod.
        Optional<String> required = part.kind() == MaterialPart.Kind.ITEM && items.containsKey(id)
                ? items.get(id).requiredMod()
                : part.kind() != MaterialPart.Kind.ITEM && blocks.containsKey(id)
                ? blocks.get(id).requiredMod()
                : null;
        // Unregistered parts decide for themselves; registered ones pass when no mod is required
        // or the required one is installed, so requiredMod "foo" with a test that accepts only
        // "bar" gives false.
        return required == null ? part.available(installed)
                : required.isEmpty() || installed.test(required.get());
    }

    /** Builds templates only for parts whose required mods are installed. */
    public MaterialContentPlanner planner(MMDMaterial material,
                                          java.util.function.Predicate<String> installed) {
        var planner = new MaterialContentPlanner();
        // Parts come from selection, so custom items and blocks are included and entity-backed
        // parts without a selected entity have already been dropped.
        for (MaterialPart part : selection(material).parts()) {
            // Unavailable parts are skipped silently rather than failing the plan.
            if (!available(part, installed)) continue;
            if (part.kind() == MaterialPart.Kind.ITEM) {
                var type = items.get(part.templateId());
                // Reached when a part passes availability but its template ID has no registered
                // type, which the fallback in available allows when the part's own check returns
                // true.
                if (type == null)
                    throw new IllegalArgumentException("Unknown item part: " + part);
                var template = type.factory().template(material);
                // Templates from plain factories get the template ID as their type string; module
                // references keep the type their factory set.
                if (!(type.factory() instanceof ModuleFactories.Reference)) {
                    template = template.setType(part.templateId().toString());
                }
                // Each with call returns a planner that is assigned back, so every template added
                // is carried into the returned value.
                planner = planner.withItemTemplate(part, template);
            } else {
                var type = blocks.get(part.templateId());
                if (type == null)
                    throw new IllegalArgumentException("Unknown block part: " + part);
                var template = type.factory().template(material);
                if (!(type.factory() instanceof ModuleFactories.Reference)) {
                    template = template.setType(part.templateId().toString());
                }
                planner = planner.withBlockTemplate(part, template);
            }
            // Entity-backed parts need an entity factory; orElseThrow fails with
            // NoSuchElementException if the part has none.
            if (part.needsEntity()) {
                planner = planner.withEntityTemplate(part,
                        EntityBuilder.create()
                                .setFactory(part.entityFactory().orElseThrow())
                                .setFactoryData(part.metadata().entityData()));
            }
        }
        // Fluid handling depends only on the material, not on the loop above; an unknown fluid
        // module ID throws from fluidModule.
        if (material.parts().hasFluid()) {
            ResourceLocation fluidId = material.selection().fluidModule();
            DataModules.Fluid module = fluidModule(fluidId);
            // Unlike parts, a fluid whose required mod is missing is an error rather than being
            // skipped.
            if (module.requiredMod().isPresent()
                    && !installed.test(module.requiredMod().get())) {
                throw new IllegalArgumentException("Selected fluid module requires "
                        + module.requiredMod().get());
            }
            planner = planner.withFluidTemplate(module.builder(fluidId, material));
        }
        return planner;
    }

    /** Normal part selection plus the material's explicit custom items and blocks. */
    public MaterialParts selection(MMDMaterial material) {
        // Resolves against a fresh snapshot, so every part registered before this call is visible.
        var registry = snapshot().parts();
        // A set, so a part listed both in the normal parts and as a custom item or block is kept
        // once.
        var selected = new java.util.HashSet<MaterialPart>();
        for (var part : material.parts().parts())
            selected.add(registry.resolve(part.templateId().toString()).getOrThrow());
        for (var id : material.selection().customItems()) {
            var part = registry.resolve(id.toString()).getOrThrow();
            // Custom item IDs must resolve to ITEM parts and custom block IDs to any other kind; a
            // mismatch throws instead of moving the part to the other list.
            if (part.kind() != MaterialPart.Kind.ITEM)
                throw new IllegalArgumentException("Not an item part: " + id);
            // Entity-backed custom items are only added when their entity is selected.
            if (!part.needsEntity() || material.selection().entities().contains(part))
                selected.add(part);
        }
        for (var id : material.selection().customBlocks()) {
            var part = registry.resolve(id.toString()).getOrThrow();
            if (part.kind() == MaterialPart.Kind.ITEM)
                throw new IllegalArgumentException("Not a block part: " + id);
            selected.add(part);
        }
        // Drop entity-backed parts whose entity was not selected.
        selected.removeIf(part -> part.needsEntity()
                && !material.selection().entities().contains(part));
        // The fluid flag is carried over from the material unchanged.
        return new MaterialParts(selected, material.parts().hasFluid());
    }

    /**
     * Decides whether a part may be added or, with replace, swapped in, and throws if not.
     */
    private void validatePart(MaterialPart part, boolean replace) {
        var current = snapshot().parts();
        // Looks up by template ID among the parts of the current snapshot.
        var existing = current.entries().get(part.templateId());
        // A taken ID fails unless replace is set; even with replace, the two booleans must match,
        // so a BLOCK replacing an ITEM is rejected while a BLOCK replacing a BLOCK is allowed.
        if (existing != null && (!replace
                || (existing.kind() == MaterialPart.Kind.ITEM)
                != (part.kind() == MaterialPart.Kind.ITEM)))
            throw new IllegalArgumentException("Duplicate material part or conflicting section: " + part);
        // Builds the list the registry would hold afterwards: the current parts minus any equal to
        // the new one, plus the new one.
        var candidate = new ArrayList<>(current.entries().values());
        candidate.removeIf(existingPart -> existingPart.equals(part));
        candidate.add(part);
        // The PartRegistry is built only to run its constructor over that list and is then
        // discarded; any exception it throws rejects the registration before anything is stored.
        new PartRegistry(candidate);
    }

    public MaterialEvents events() { return events; }

    /**
     * synchronized makes the duplicate-name check and the add a single step for concurrent
     * callers; names are compared exactly, so "Ores" and "ores" are different sources.
     */
    public synchronized void registerDefinitionSource(String name, DefinitionSource source) {
        // Built first, so a blank name or a null source fails before the duplicate check.
        var entry = new NamedSource(name, source);
        if (definitionSources.stream().anyMatch(existing -> existing.name().equals(name)))
            throw new IllegalArgumentException("Duplicate definition source '" + name + "'");
        definitionSources.add(entry);
    }

    public Map<ResourceLocation, CreativeTabDefinition> creativeTabFiles() {
        return creativeTabFiles;
    }

    /**
     * Replaces the whole set with an immutable copy; later changes to the argument are not seen,
     * and null keys or values throw.
     */
    public void creativeTabFiles(Map<ResourceLocation, CreativeTabDefinition> definitions) {
        creativeTabFiles = Map.copyOf(definitions);
    }

    public Map<ResourceLocation, SoundDefinition> soundFiles() {
        return soundFiles;
    }

    public void soundFiles(Map<ResourceLocation, SoundDefinition> definitions) {
        soundFiles = Map.copyOf(definitions);
    }

    public Map<ResourceLocation, SoundTypeDefinition> soundTypeFiles() {
        return soundTypeFiles;
    }

    public void soundTypeFiles(Map<ResourceLocation, SoundTypeDefinition> definitions) {
        soundTypeFiles = Map.copyOf(definitions);
    }

    /**
     * Returns a copy, so callers can add sources only through registerDefinitionSource.
     */
    public List<NamedSource> definitionSources() {
        return List.copyOf(definitionSources);
    }

    public <I extends net.minecraft.world.item.Item> void registerItemType(ResourceLocation id, ItemTypeFactory<I> factory) {
        registerItemType(id, factory, Optional.empty());
    }

    /**
     * The part is validated with replace false, so an ID already used by any item or block part,
     * module-backed or not, is rejected.
     */
    public <I extends net.minecraft.world.item.Item> void registerItemType(ResourceLocation id, ItemTypeFactory<I> factory, Optional<String> requiredMod) {
        // Validate the proposed ID against existing parts before storing its factory.
        validatePart(new MaterialPart(id, MaterialPart.Kind.ITEM, requiredMod,
                PartMetadata.EMPTY), false);
        Objects.requireNonNull(factory.itemClass());
        checkMod(requiredMod);
        // putIfAbsent still guards against a concurrent registration that got past validatePart at
        // the same time.
        if (items.putIfAbsent(id, new ItemType(factory, requiredMod)) != null) throw new IllegalArgumentException("Item type already registered: " + id);
    }

    public <B extends Block> void registerBlockType(ResourceLocation id, BlockTypeFactory<B> factory) {
        registerBlockType(id, factory, Optional.empty());
    }

    /**
     * Same checks as registerItemType, using a BLOCK part and requiring a non-null block class.
     */
    public <B extends Block> void registerBlockType(ResourceLocation id, BlockTypeFactory<B> factory, Optional<String> requiredMod) {
        validatePart(new MaterialPart(id, MaterialPart.Kind.BLOCK, requiredMod,
                PartMetadata.EMPTY), false);
        Objects.requireNonNull(factory.blockClass()); checkMod(requiredMod);
        if (blocks.putIfAbsent(id, new BlockType(factory, requiredMod)) != null) throw new IllegalArgumentException("Block type already registered: " + id);
    }

    /**
     * A null Optional throws NullPointerException; a present ID must be a lowercase letter
     * followed by 1 to 63 lowercase letters, digits or underscores, so "ab" passes while "a", "Ab"
     * and "my-mod" fail.
     */
    private static void checkMod(Optional<String> mod) {
        Objects.requireNonNull(mod);
        if (mod.isPresent() && !mod.get().matches("[a-z][a-z0-9_]{1,63}")) throw new IllegalArgumentException("Invalid required mod ID");
    }

    /**
     * Copies both concurrent maps, so the snapshot does not change when types are registered
     * later.
     */
    public Snapshot snapshot() { return new Snapshot(Map.copyOf(items), Map.copyOf(blocks)); }

    /** Collects the plan's non-bundled item and block definitions while rejecting duplicate IDs. */
    public MaterialContentPlan extend(MMDMaterial material,
                                      MaterialContentPlan base,
                                      java.util.function.Predicate<String> installed) {
        var explicitItems = new java.util.LinkedHashMap<ResourceLocation, MMDItem>();
        var explicitBlocks = new java.util.LinkedHashMap<ResourceLocation, MMDBlock>();
        var itemNames = new java.util.HashSet<ResourceLocation>();
        // The bucket's name is seeded first, so a part item with the same ID as the bucket counts
        // as a duplicate.
        if (base.fluid() != null && base.fluid().bucket() != null)
            itemNames.add(base.fluid().bucket().name());
        base.items().forEach((part, item) -> {
            // Set.add returns false for a name seen before, so two parts that both produce item
            // "x:plate" throw on the second one.
            if (!itemNames.add(item.name()))
                throw new IllegalArgumentException("Duplicate item ID: " + item.name());
            // Only parts whose template ID is outside the bundled catalog are copied into the
            // explicit map, keyed by template ID and kept in the plan's iteration order.
            if (!zone.moddev.mc.lib.common.modules.ModuleCatalog.bundled()
                    .parts().entries().containsKey(part.templateId()))
                explicitItems.put(part.templateId(), item);
        });
        var blockNames = new java.util.HashSet<ResourceLocation>();
        // Seeds the fluid's block name the same way, then runs the same duplicate and
        // bundled-catalog checks for blocks.
        if (base.fluid() != null && base.fluid().block() != null)
            blockNames.add(base.fluid().block().name());
        base.blocks().forEach((part, block) -> {
            if (!blockNames.add(block.name()))
                throw new IllegalArgumentException("Duplicate block ID: " + block.name());
            if (!zone.moddev.mc.lib.common.modules.ModuleCatalog.bundled()
                    .parts().entries().containsKey(part.templateId()))
                explicitBlocks.put(part.templateId(), block);
        });
        // The base plan's contents pass through unchanged; only the two explicit maps are new.
        return new MaterialContentPlan(base.material(), base.items(), base.blocks(), base.entities(),
                base.fluid(), explicitItems, explicitBlocks, base.blockEntities());
    }

    /**
     * The registered class must equal the expected one exactly, so a subclass or superclass fails;
     * that equality is what makes the unchecked cast below hold.
     */
    private <I extends Item> ItemTypeFactory<I> itemFactory(ResourceLocation id, Class<I> expected) {
        var type = items.get(id);
        if (type == null || type.factory().itemClass() != expected) throw new IllegalArgumentException("Unknown item type or wrong class: " + id);
        @SuppressWarnings("unchecked") var factory = (ItemTypeFactory<I>) type.factory();
        return factory;
    }

    private <B extends Block> BlockTypeFactory<B> blockFactory(ResourceLocation id, Class<B> expected) {
        var type = blocks.get(id);
        if (type == null || type.factory().blockClass() != expected) throw new IllegalArgumentException("Unknown block type or wrong class: " + id);
        @SuppressWarnings("unchecked") var factory = (BlockTypeFactory<B>) type.factory();
        return factory;
    }

    /**
     * Checks run now and throw at once, while the item itself is built only when the
     * DeferredRegister calls the supplier.
     */
    public <I extends Item> DeferredHolder<Item, I> queueItem(DeferredRegister<Item> register,
                                                              ResourceLocation type, Class<I> expected,
                                                              MMDMaterial material, MMDItem item) {
        var factory = itemFactory(type, expected);
        // Module factories are checked against their implementation ID instead of the type ID.
        checkDefinition(register.getNamespace(), material, item.name(), item.material(), item.type(),
                factory instanceof ModuleFactories.Reference reference
                        ? reference.implementation() : type);
        // Only the path is used as the registry name, because checkDefinition has already matched
        // the namespace to the register's. When the supplier runs, a null from the factory throws
        // NullPointerException and an instance of another class throws ClassCastException.
        return register.register(item.name().getPath(), () -> expected.cast(Objects.requireNonNull(factory.create(material, item))));
    }

    /**
     * Block counterpart of queueItem, with the same eager checks and deferred creation.
     */
    public <B extends Block> DeferredHolder<Block, B> queueBlock(DeferredRegister<Block> register,
                                                                 ResourceLocation type, Class<B> expected,
                                                                 MMDMaterial material, MMDBlock block) {
        var factory = blockFactory(type, expected);
        checkDefinition(register.getNamespace(), material, block.name(), block.material(), block.type(),
                factory instanceof ModuleFactories.Reference reference
                        ? reference.implementation() : type);
        return register.register(block.name().getPath(), () -> expected.cast(Objects.requireNonNull(factory.create(material, block))));
    }

    /**
     * Rejects a definition unless its namespace matches the register's, its material matches the
     * given material's name and its type string equals the expected type ID.
     */
    private static void checkDefinition(String namespace, MMDMaterial material, ResourceLocation name,
                                        ResourceLocation directMaterial, String locationType,
                                        ResourceLocation type) {
        // orElseThrow fails with NoSuchElementException for a material without a name. With
        // register namespace "x", the name "x:copper_plate" passes the first test while
        // "y:copper_plate" throws.
        if (!name.getNamespace().equals(namespace) || !material.name().orElseThrow().equals(directMaterial)
                || !locationType.equals(type.toString())) {
            throw new IllegalArgumentException("Definition does not belong to this registry, material, or type: " + name);
        }
    }
}
