/*
 * Compiles machine definitions from the given source roots, checks that recipe types are declared
 * consistently and that event hooks name registered handlers of the right kind, then compiles and
 * installs machine screens. The results go into static maps that the registry and capability
 * listeners read later. load must therefore run before those events fire, and entity factories
 * must be registered before load freezes them. During registration, blocks go into a map that the
 * item and block-entity steps read, and block entity types go into a map that block constructors
 * and capability registration look up lazily.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.api.MaterialEvent;
import zone.moddev.mc.lib.api.MaterialEventTypes;
import zone.moddev.mc.lib.api.MaterialEvents;
import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.api.automation.ResourceType;
import zone.moddev.mc.lib.common.loading.DefinitionLoader;
import zone.moddev.mc.lib.common.types.MMDLibEventCallback;
import zone.moddev.mc.lib.gui.Screens;
import zone.moddev.mc.lib.gui.load.ScreenBinder;
import zone.moddev.mc.lib.gui.load.ScreenLoader;
import zone.moddev.mc.lib.gui.load.ScreenReader;
import zone.moddev.mc.lib.machine.definition.MachineDefinition;
import zone.moddev.mc.lib.machine.definition.MachineDefinitions;
import zone.moddev.mc.lib.machine.definition.MachineScreenGenerators;
import zone.moddev.mc.lib.machine.definition.ProcessorConfiguration;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;

/**
 * Loads XML-defined machines and registers their blocks, items, entities,
 * recipe types and capabilities.
 */
public final class MachineContent {
    public static final TagKey<Item> PICKUP_TOOLS = TagKey.create(Registries.ITEM, ResourceLocation.parse("mmdlib:machine_pickup_tools"));
    /**
     * One id serves both to register the recovery item and to look it up in recoveryItem.
     */
    public static final ResourceLocation RECOVERY = ResourceLocation.parse("mmdlib:machine_recovery_capsule");

    /**
     * Replaced as a whole on each load and empty until then, so the registry listeners register no
     * machines if load has not run.
     */
    private static Map<ResourceLocation, MachineDefinition> definitions = Map.of();
    /**
     * Replaced by an immutable copy at the end of each load.
     */
    private static Map<ResourceLocation, Map<String, List<String>>> screenHighlights = Map.of();
    /**
     * Filled by load with one entry per declared recipe id. TreeMap keeps iteration, and so
     * registration, sorted by id.
     */
    private static final Map<ResourceLocation, MachineRecipeType> recipes = new TreeMap<>();
    private static final Map<ResourceLocation, DefinedMachineBlock> blocks = new TreeMap<>();
    private static final Map<ResourceLocation, DefinedMachineItem> items = new TreeMap<>();
    /**
     * Filled while block entity types register. Blocks and factories reach it through entityType
     * or a supplier, because blocks register before these types exist.
     */
    private static final Map<ResourceLocation, BlockEntityType<DefinedMachineEntity>> entities = new TreeMap<>();
    private static final Map<ResourceLocation, EntityFactory> entityFactories = new TreeMap<>();
    /**
     * Set once load has checked every factory against the loaded definitions; later registrations
     * then fail.
     */
    private static boolean entityFactoriesFrozen;

    /** Registers the entity created for an XML-defined machine, before machine definitions load. */
    public static synchronized void registerEntityFactory(ResourceLocation id, EntityFactory factory) {
        if (entityFactoriesFrozen) throw new IllegalStateException("XML machine entity factories are frozen: " + id);
        // putIfAbsent returns the existing factory for a repeated id, so the first registration
        // stays and the second throws. A null id or factory fails before anything is stored.
        if (entityFactories.putIfAbsent(Objects.requireNonNull(id), Objects.requireNonNull(factory)) != null)
            throw new IllegalArgumentException("Duplicate XML machine entity factory: " + id);
    }

    /**
     * Compares against definitions, so it has to run after load assigns them. If any id has no
     * definition it throws before the flag is set.
     */
    private static synchronized void freezeEntityFactories() {
        for (ResourceLocation id : entityFactories.keySet())
            if (!definitions.containsKey(id))
                throw new IllegalArgumentException("No concrete XML machine for entity factory: " + id);
        entityFactoriesFrozen = true;
    }

    private MachineContent() {}

    /** Registers content and listeners on the mod bus and the game bus. */
    public static void register(IEventBus bus) {
        // These listeners go on the mod bus passed in, while the two below go on the global game
        // bus.
        bus.addListener(MachineContent::registries);
        bus.addListener(MachineContent::capabilities);
        bus.addListener(MachineResourcePack::register);
        NeoForge.EVENT_BUS.addListener(GeneratedMachineRecipes::register);
        NeoForge.EVENT_BUS.addListener(MachineItemInteractions::secondaryUse);
    }

    /** Loaded definitions after the latest machine reload. */
    public static Map<ResourceLocation, MachineDefinition> definitions() {
        return definitions;
    }

    /** Compiled screen highlights for one machine. */
    static Map<String, List<String>> screenHighlights(ResourceLocation id) {
        // Throws with a message when no highlights were compiled for the id, for example before
        // load or for an unknown machine.
        return Objects.requireNonNull(screenHighlights.get(id), "No compiled screen for " + id);
    }

    /** Returns a processor recipe type contributed by XML. */
    public static MachineRecipeType recipeType(ResourceLocation id) {
        MachineRecipeType type = recipes.get(id);
        // Unknown ids throw instead of returning null, which callers during entity type
        // registration rely on to fail early.
        if (type == null) throw new IllegalArgumentException("Unknown machine recipe type " + id);
        return type;
    }

    /** Contributed block. */
    public static DefinedMachineBlock block(ResourceLocation id) {
        return Objects.requireNonNull(blocks.get(id), "XML machine block is not registered: " + id);
    }

    /** Contributed item. */
    public static DefinedMachineItem item(ResourceLocation id) {
        return Objects.requireNonNull(items.get(id), "XML machine item is not registered: " + id);
    }

    /** Contributed entity type. */
    public static BlockEntityType<DefinedMachineEntity> entityType(ResourceLocation id) {
        return Objects.requireNonNull(entities.get(id), "Unknown XML machine: " + id);
    }

    /** Returns the singleton recovery item. */
    public static Item recoveryItem() {
        // Looks up the item registered under RECOVERY in the registries step.
        return BuiltInRegistries.ITEM.get(RECOVERY);
    }

    private static void checkEvents(MachineDefinition machine) {
        MaterialEvents events = MaterialExtensions.GLOBAL.events();
        // Each processor may name an optional start and finish event; absent ones are not checked.
        for (ProcessorConfiguration config : machine.processors()) {
            config.events().start().ifPresent(id -> checkEvent(machine, "on-start", id, MaterialEventTypes.MACHINE_CYCLE_START, events));
            config.events().finish().ifPresent(id -> checkEvent(machine, "on-finish", id, MaterialEventTypes.MACHINE_CYCLE_FINISH, events));
        }
    }

    private static void checkEvent(MachineDefinition machine, String attribute, ResourceLocation id, MaterialEvent<?> event, MaterialEvents events) {
        // Fails when no callback is registered under the id, or when it is registered for a
        // different event. For example, an on-start attribute naming a cycle-finish handler throws
        // and reports both event names.
        MMDLibEventCallback<?> callback = (MMDLibEventCallback<?>) events.callbacks().get(id);
        if (callback == null) throw new IllegalArgumentException(machine.id()
            + ": " + attribute + " names " + id + ", which no mod or script registered");
        if (!callback.event().equals(event)) throw new IllegalArgumentException(machine.id()
            + ": " + attribute + " names " + id + ", which is a "
            + callback.event().name() + " handler, not " + event.name());
    }

    /** Compiles machines, configures recipe generators and installs machine screens. */
    public static void load(List<DefinitionLoader.SourceRoot> roots) {
        // Definitions must be assigned before freezing, since the freeze check looks factory ids
        // up in them.
        definitions = MachineDefinitions.load(roots);
        freezeEntityFactories();
        // Only types flagged as declarations are collected. The first declaration of an id is
        // kept, an identical later one is ignored, and one that differs by same() aborts the load.
        TreeMap<ResourceLocation, MachineDefinition.RecipeType> declarations = new TreeMap<>();
        for (MachineDefinition machine : definitions.values()) {
            machine.processingTypes().stream().filter(MachineDefinition.RecipeType::declare).forEach(type -> {
                MachineDefinition.RecipeType previous = declarations.putIfAbsent(type.id(), type);
                if (previous != null && !same(previous, type))
                    throw new IllegalArgumentException("Conflicting recipe declarations " + type.id());
            });
        }
        // One recipe type per declared id. A machine may use a type declared by another machine,
        // because the check below only needs the id to exist.
        declarations.forEach((id, type) -> recipes.put(id, new MachineRecipeType(id)));
        // Every processing type, declared here or not, must match some declared id.
        for (MachineDefinition machine : definitions.values())
            machine.processingTypes().forEach(type -> {
                if (!recipes.containsKey(type.id()))
                    throw new IllegalArgumentException(machine.id()
                        + ": recipe type must be declared in machine XML: " + type.id());
            });
        definitions.values().forEach(MachineContent::checkEvents);
        GeneratedMachineRecipes.configure(declarations);
        TreeMap<ResourceLocation, ScreenReader.Node> embedded = new TreeMap<>();
        // Each machine's embedded screen is keyed by machine id so the loader can bind it next to
        // screens found in the roots.
        definitions.forEach((id, definition) -> embedded.put(id, definition.screen()));
        Map<ResourceLocation, ScreenBinder.Bound> screens = ScreenLoader.load(
            roots, embedded, MachineScreenGenerators.forMachines(definitions));
        TreeMap<ResourceLocation, Map<String, List<String>>> highlights = new TreeMap<>();
        // Highlights are compiled against the bound screen returned for each machine id.
        definitions.forEach((id, definition) -> highlights.put(id,
            MachineScreenGenerators.compileHighlights(definition, screens.get(id).screen())));
        screenHighlights = Map.copyOf(highlights);
        Screens.install(screens);
    }

    private static boolean same(MachineDefinition.RecipeType first, MachineDefinition.RecipeType second) {
        if (!first.name().equals(second.name())) return false;
        // When both have generators they match by class name, equal properties and the same loader
        // object. Otherwise they match only when both generators are null, so one null and one
        // present counts as a conflict.
        if (first.generator() != null && second.generator() != null)
            return first.generator().className().equals(second.generator().className())
                && first.generator().properties().equals(second.generator().properties())
                && first.generator().loader() == second.generator().loader();
        return first.generator() == second.generator();
    }

    /**
     * Handles every registry event. Each register call runs its lambda only for the registry it
     * names.
     */
    private static void registries(RegisterEvent event) {
        event.register(Registries.RECIPE_TYPE, helper ->
            helper.register(MachineRecipeBundle.ID, MachineRecipeBundle.TYPE));
        event.register(Registries.RECIPE_SERIALIZER, helper ->
            helper.register(MachineRecipeBundle.ID, MachineRecipeBundle.SERIALIZER));
        // XML recipe types and their serializers register from the recipes map that load filled.
        event.register(Registries.RECIPE_TYPE, helper -> recipes.forEach((id, type) -> helper.register(id, type)));
        event.register(Registries.RECIPE_SERIALIZER, helper ->
            recipes.forEach((id, type) -> helper.register(id, type.serializer())));
        event.register(Registries.BLOCK, helper -> definitions.forEach((id, definition) -> {
            // Hardness sets strength. Listed shapes force a dynamic shape and no occlusion even
            // when the noOcclusion flag is off.
            BlockBehaviour.Properties properties = BlockBehaviour.Properties.of().strength(definition.hardness());
            if (definition.requiresTool()) properties.requiresCorrectToolForDrops();
            if (definition.behavior().noOcclusion()) properties.noOcclusion();
            if (definition.behavior().immovable()) properties.pushReaction(PushReaction.BLOCK);
            if (!definition.behavior().shapes().isEmpty()) properties.dynamicShape().noOcclusion();
            DefinedMachineBlock block = DefinedMachineBlock.create(
                properties, () -> entities.get(id), definition);
            helper.register(id, block);
            blocks.put(id, block);
        }));
        event.register(Registries.ITEM, helper -> {
            // The recovery item registers first; then each block registered above gets an item
            // built with its definition.
            helper.register(RECOVERY, new MachineRecoveryItem());
            blocks.forEach((id, block) -> {
                DefinedMachineItem item = new DefinedMachineItem(block, definitions.get(id));
                helper.register(id, item);
                items.put(id, item);
            });
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> definitions.forEach((id, definition) -> {
            // Machines without a registered factory use the plain entity constructor.
            EntityFactory factory = entityFactories.getOrDefault(id, DefinedMachineEntity::new);
            // Resolved once per machine at registration. It is null when the machine has no
            // processing type, and recipeType throws for an undeclared one.
            MachineRecipeType primary = definition.processingType().map(type -> recipeType(type.id())).orElse(null);
            BlockEntityType<DefinedMachineEntity> type = BlockEntityType.Builder.<DefinedMachineEntity>of(
                (position, state) -> {
                    // The registered type is looked up when the entity is created, since the type
                    // object does not exist while this lambda is being built.
                    BlockEntityType<DefinedMachineEntity> registered = entityType(id);
                    DefinedMachineEntity entity = factory.create(registered, position, state, definition, primary);
                    // Rejects factory results that are null or not built from exactly the supplied
                    // type, position, state object and definition.
                    if (entity == null || entity.getType() != registered || !entity.getBlockPos().equals(position)
                        || entity.getBlockState() != state || entity.definition != definition)
                        throw new IllegalStateException("XML machine factory must use the supplied type, position, state and definition: " + id);
                    return entity;
                }, new Block[]{blocks.get(id)}).build(null);
            helper.register(id, type);
            entities.put(id, type);
        }));
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Item and fluid ids are checked here, when the capability event fires, so they are looked
        // up in the registries after registration.
        for (MachineDefinition definition : definitions.values()) validateResources(definition);
        for (Map.Entry<ResourceLocation, BlockEntityType<DefinedMachineEntity>> entry : entities.entrySet()) {
            BlockEntityType<DefinedMachineEntity> type = entry.getValue();
            // Item handlers are registered only when some slot role allows insertion or
            // extraction. Fluid and energy handlers are always registered, and the fluid one may
            // return null.
            if (definitions.get(entry.getKey()).slots().stream()
                    .anyMatch(slot -> slot.role().canInsert() || slot.role().canExtract()))
                event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type,
                    (blockEntity, side) -> itemCapability(blockEntity, side));
            event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, type,
                (blockEntity, side) -> fluidCapability(blockEntity, side));
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, type, (blockEntity, side) ->
                blockEntity.energyCapability(side));
        }
    }

    /** Fails when a machine names an unknown or empty item or fluid. */
    static void validateResources(MachineDefinition definition) {
        for (MachineDefinition.Ghost ghost : definition.ghosts())
            if (ghost.defaultItem() != null && (!BuiltInRegistries.ITEM.containsKey(ghost.defaultItem())
                || BuiltInRegistries.ITEM.get(ghost.defaultItem()) == Items.AIR))
                throw new IllegalArgumentException(definition.id() + ": unknown or empty default item "
                    + ghost.defaultItem() + " in ghost group " + ghost.id());
        if (definition.fluids() != null)
            for (MachineDefinition.Tank tank : definition.fluids().tanks())
                if (tank.fluid() != null && (!BuiltInRegistries.FLUID.containsKey(tank.fluid())
                    || BuiltInRegistries.FLUID.get(tank.fluid()) == Fluids.EMPTY))
                    throw new IllegalArgumentException(definition.id() + ": unknown or empty fluid "
                        + tank.fluid() + " in tank " + tank.id());
    }

    /** Fluid view filtered by the side's automation mode; none when the machine has no tanks. */
    private static IFluidHandler fluidCapability(DefinedMachineEntity entity, Direction side) {
        // Zero tanks exposes no handler. Otherwise each tank index is filtered by the side's fluid
        // automation mode.
        return entity.fluids.getTanks() == 0 ? null
            : entity.fluids.view(index -> entity.resources.automation().mode(ResourceType.FLUIDS, index, side));
    }

    /** Item view filtered by the side's automation mode for each slot. */
    private static IItemHandler itemCapability(DefinedMachineEntity entity, Direction side) {
        // Each flat slot index is mapped to its inventory and slot address before the item
        // automation mode for that side is asked.
        return entity.items.view(index -> entity.resources.automation().mode(ResourceType.ITEMS,
            entity.items.address(index).inventory(), entity.items.address(index).slot(), side));
    }

    @FunctionalInterface
    public interface EntityFactory {
        /**
         * Implementations must build the entity with the given type, position, state and
         * definition, which the registered supplier checks. recipeType is null when the machine
         * has no processing type.
         */
        DefinedMachineEntity create(BlockEntityType<?> type, BlockPos pos, BlockState state,
            MachineDefinition definition, @Nullable MachineRecipeType recipeType);
    }
}
