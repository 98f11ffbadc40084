/*
 * Turns a MachineDefinition into a working block entity. The constructor builds the energy buffer,
 * either its own or one supplied by a custom processor, then the fluid tanks, the partitioned item
 * slots with their filters and admission rules, and the gearbox and capacitor sockets. It then
 * registers automation groups, recipe-only groups and ghost samples with MachineResources, and
 * only after resources.build() does it create processors and add them to `features`. Once built,
 * the entity answers screen queries, runs placement and pickup hooks and client ticks, and saves
 * ghost samples. On load it also carries ghost and upgrade data over from older save layouts.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.api.MaterialEvent;
import zone.moddev.mc.lib.api.MaterialEventContexts;
import zone.moddev.mc.lib.api.MaterialEventTypes;
import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.api.automation.AutomationInventory;
import zone.moddev.mc.lib.api.automation.ResourceGroup;
import zone.moddev.mc.lib.api.automation.ResourceType;
import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.api.capabilities.FluidStorage;
import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.api.capabilities.ItemStorage;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.api.capabilities.SideConfig;
import zone.moddev.mc.lib.api.redstone.RedstoneControl;
import zone.moddev.mc.lib.client.MachineSoundsClient;
import zone.moddev.mc.lib.client.MachineWorkDisplay;
import zone.moddev.mc.lib.common.item.CapacitorUpgradeItem;
import zone.moddev.mc.lib.common.item.GearboxUpgradeItem;
import zone.moddev.mc.lib.common.types.SoundDefinition;
import zone.moddev.mc.lib.gui.drawer.BuiltinDrawers;
import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.drawer.DrawerSettings;
import zone.moddev.mc.lib.machine.definition.AdmissionDeclaration;
import zone.moddev.mc.lib.machine.definition.MachineDefinition;
import zone.moddev.mc.lib.machine.definition.MachineFeatureDefinition;
import zone.moddev.mc.lib.machine.definition.MachineFeatureTypes;
import zone.moddev.mc.lib.machine.definition.ProcessorConfiguration;
import zone.moddev.mc.lib.machine.feature.CapacitorUpgrades;
import zone.moddev.mc.lib.machine.feature.MachinePlacement;
import zone.moddev.mc.lib.machine.feature.PortableProcessor;
import zone.moddev.mc.lib.machine.feature.Processor;
import zone.moddev.mc.lib.machine.feature.ProcessorEnergy;
import zone.moddev.mc.lib.machine.feature.ProcessorMachine;
import zone.moddev.mc.lib.machine.feature.RangeUpgrades;
import zone.moddev.mc.lib.machine.feature.RecipeProcessor;
import zone.moddev.mc.lib.machine.feature.StorageAdmission;
import zone.moddev.mc.lib.machine.feature.StoredProcessor;
import zone.moddev.mc.lib.machine.feature.WorkTargets;
import zone.moddev.mc.lib.machine.ingredient.FluidAmount;
import zone.moddev.mc.lib.machine.inventory.GhostItemGroup;
import zone.moddev.mc.lib.machine.inventory.MachineInventory;
import zone.moddev.mc.lib.machine.presentation.BuiltinVisualVariables;
import zone.moddev.mc.lib.machine.presentation.VisualVariables;
import zone.moddev.mc.lib.machine.presentation.VisualizerStyle;
import zone.moddev.mc.lib.machine.recipe.CyclePlan;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeEntry;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;

public class DefinedMachineEntity extends BaseMachine implements ProcessorMachine, VisualizerStyle.Provider {
    /**
     * Drawer types that are hidden by default; screenDrawerSettings shows one of them only when
     * the definition declares a matching feature.
     */
    private static final Set<ResourceLocation> DECLARED_DRAWERS = Set.of(BuiltinDrawers.SIDES, BuiltinDrawers.STATS, BuiltinDrawers.CURIOS, BuiltinDrawers.BACKPACK);
    public final MachineDefinition definition;
    private final List<ProcessorConfiguration> processorConfigurations;
    /**
     * Holds actions deferred by afterPlacement while the level captures block snapshots, chained
     * so they run in the order they were queued; completePlacement clears it.
     */
    private Runnable placementComplete;
    /**
     * Set on the first successful notifyPlacement, so processors are told about placement at most
     * once for each entity instance.
     */
    private boolean placementNotified;

    public List<ProcessorConfiguration> processorConfigurations() {
        return processorConfigurations;
    }

    /**
     * One StorageAdmission per declaration that has a type but no processor, created by
     * prepareAdmission; equal declarations share a single rule object.
     */
    private final Map<AdmissionDeclaration, StorageAdmission> admissionRules = new HashMap<>();
    public final ItemInventories items;
    public final FluidStorage fluids;
    public final EnergyBuffer energy;
    private final ProcessorEnergy energyProvider;
    /**
     * Flat slot indexes resolved from the behavior's range slot ids, in declared order; the
     * constructor limits each to one item and rangeUpgrades reads them.
     */
    private final List<Integer> rangeSlots;
    public final MachineResources resources;
    public final MachineInventoryLifecycle inventory;
    private final RedstoneControl redstone;
    private final MachineVisualState visuals;
    private final MachineShapeState shapes;
    /**
     * A recipe id found in saved selection data while the level was still unset; onLoad turns it
     * into a ghost sample once recipes can be looked up, then clears it.
     */
    private ResourceLocation legacyGhostRecipe;

    @Override
    public MachineInventory resources() {
        // Returns the recipe-facing inventory built by MachineResources, not the raw item
        // partitions.
        return resources.recipes();
    }

    /**
     * Insertion-ordered by definition order, so saved ghost compounds come out in a stable order,
     * and with a single group iterator().next() picks that group.
     */
    private final Map<String, GhostItemGroup> ghosts = new LinkedHashMap<>();
    /**
     * Filled only for processors that implement WorkTargets.Provider, keyed by processor id;
     * clientTick filters these by whether that processor is processing.
     */
    private final Map<String, WorkTargets> workTargets = new LinkedHashMap<>();

    /**
     * Reuses the primary recipe type instance when its id matches the configuration's, and
     * otherwise looks the type up by id, so a processor bound to another recipe type still gets
     * its own.
     */
    private MachineRecipeType recipeType(final ProcessorConfiguration config, final MachineRecipeType primary) {
        return primary != null && primary.id().equals(config.recipeType().id()) ? primary : MachineContent.recipeType(config.recipeType().id());
    }

    /**
     * Registers the recipe inputs of each processor that names a recipe type, using its slot
     * bindings and filter inputs; the constructor calls this right before resources.build().
     */
    private void linkRecipeAdmission(final MachineRecipeType primary) {
        for (final var config : processorConfigurations) {
            if (config.recipeType() != null) {
                this.resources.recipeInputs(
                        recipeType(config, primary),
                        config.bindings(),
                        config.filterInputs().toArray(String[]::new)
                );
            }
        }
    }

    /**
     * Returns null when the machine has no energy. The supplier passed to view is evaluated per
     * access, so side configuration changes take effect without rebuilding the view. The result is
     * the intersection of the configured mode and what the provider allows: with a provider and
     * side null, configured is BOTH, and if the provider reports OUTPUT then input is false and
     * output true, giving OUTPUT. Without a provider, supplied is BOTH and the configured mode
     * wins.
     */
    public IEnergyStorage energyCapability(@Nullable final Direction side) {
        return energy == null ? null : energy.view(() -> {
            final IoMode configured = side == null
                    ? (energyProvider == null ? IoMode.INPUT : IoMode.BOTH)
                    : resources.automation().mode(ResourceType.ENERGY, 0, side);
            final IoMode supplied = energyProvider == null ? IoMode.BOTH : energyProvider.energyMode(side);
            final boolean input = configured.canInsert() && supplied.canInsert();
            final boolean output = configured.canExtract() && supplied.canExtract();
            return input
                    ? (output ? IoMode.BOTH : IoMode.INPUT)
                    : (output ? IoMode.OUTPUT : IoMode.DISABLED);
        });
    }

    /**
     * Declarations with no type are skipped here and must name a processor, which admission
     * resolves at check time instead.
     */
    private void prepareAdmission(final AdmissionDeclaration declaration) {
        if (declaration.type() != null) {
            admissionRules.computeIfAbsent(declaration, key -> key.create());
        }
    }

    /**
     * Called from inside slot and tank filters at every check rather than once, because processors
     * are only added to features later in the constructor. A processor-backed declaration throws
     * IllegalStateException if no processor with that id implements StorageAdmission.
     */
    private StorageAdmission admission(final AdmissionDeclaration declaration) {
        if (declaration.processor() == null) {
            return admissionRules.get(declaration);
        }
        return features.findProcessor(declaration.processor(), StorageAdmission.class)
                .orElseThrow(() -> new IllegalStateException("Missing admission processor " + declaration.processor()));
    }

    /**
     * The order of steps matters: storage and sockets first, then resource groups, then build,
     * then processors that take views of the built recipes, then the inventory lifecycle,
     * features, redstone and visuals.
     */
    public DefinedMachineEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state, final MachineDefinition definition, final MachineRecipeType recipes) {
        super(type, pos, state);
        this.definition = definition;
        this.processorConfigurations = definition.processors();
        MachineContent.validateResources(definition);
        final var power = definition.power();
        final var customProcessors = new HashMap<String, Processor<?>>();
        // A custom energy provider must be a declared processor implementing ProcessorEnergy; it
        // is created here so its storage exists before the capacitor socket needs it.
        if (power != null && power.provider() != null) {
            final var config = processorConfigurations.stream()
                    .filter(candidate -> candidate.id().equals(power.provider()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown energy provider: " + power.provider()));
            if (config.declaration() == null) {
                throw new IllegalArgumentException("Energy provider must be a custom processor");
            }
            final var provider = config.declaration().create(config.id(), this);
            if (!(provider instanceof ProcessorEnergy source)) {
                throw new IllegalArgumentException("Energy provider must implement ProcessorEnergy");
            }
            // Stored so the processor loop below reuses this exact instance instead of creating a
            // second processor with the same id.
            customProcessors.put(config.id(), provider);
            this.energyProvider = source;
            // The provider's storage must not be null; its change stream marks the entity dirty,
            // as the onChange hook does for a plain buffer.
            this.energy = Objects.requireNonNull(source.createEnergyStorage(power.capacity(), power.input(), power.output()), "Processor energy storage");
            this.energy.changes().subscribe(this::setChanged);
        } else {
            this.energyProvider = null;
            this.energy = power == null ? null : new EnergyBuffer(power.capacity(), power.input(), power.output()).onChange(this::setChanged);
        }
        // Rejects a capacitor slot when the power definition disables capacitors; a capacitor slot
        // with no power at all is rejected later by the energy null check.
        if (power != null && !power.capacitors() && definition.behavior().capacitorSlot() != null) {
            throw new IllegalArgumentException("Selected energy provider does not enable capacitor upgrades");
        }
        // Always created, even without fluid definitions, so screenFluids and the visual variables
        // never see null.
        this.fluids = new FluidStorage().onChange(this::setChanged);
        if (definition.fluids() != null) {
            for (final var tank : definition.fluids().tanks()) {
                final var filter = tank.fluid();
                // Unknown fluid ids fail at construction instead of leaving a tank that can never
                // accept anything.
                if (filter != null && !BuiltInRegistries.FLUID.containsKey(filter)) {
                    throw new IllegalArgumentException("Unknown tank fluid " + filter);
                }
                // With no fluid filter the tank accepts any fluid; otherwise the stack's registry
                // key must equal the filter exactly. The tag and admission restrictions below are
                // applied to the same tank index.
                final var index = fluids.addTank(tank.capacity(), tank.role(), stack -> filter == null
                        || BuiltInRegistries.FLUID.getKey(stack.getFluid()).equals(filter));
                fluids.tankId(index, tank.id());
                if (tank.fluidTag() != null) {
                    final var tag = TagKey.create(Registries.FLUID, tank.fluidTag());
                    fluids.restrict(stack -> stack.is(tag), index);
                }
                if (tank.admission() != null) {
                    prepareAdmission(tank.admission());
                    // The admission rule receives the fluid holder, component patch and amount of
                    // the offered stack, together with the tank id.
                    fluids.restrict(stack -> admission(tank.admission()).acceptsFluid(
                            this,
                            tank.id(),
                            new FluidAmount(stack.getFluidHolder(), stack.getComponentsPatch(), stack.getAmount())
                    ), index);
                }
            }
        }
        // Slot indexes in the definition are flat across all named partitions; address(i) maps a
        // flat index to an inventory name and a local slot.
        this.items = ItemInventories.partition(definition.inventoryNames()).onChange(this::setChanged);
        for (int i = 0; i < definition.slots().size(); i++) {
            final var slot = definition.slots().get(i);
            items.slotId(i, slot.id()).role(slot.role(), i).limit(slot.limit(), i);
            if (slot.admission() != null) {
                prepareAdmission(slot.admission());
                // Admission receives a copy, so anything it does to the stack does not reach the
                // stack being inserted.
                items.restrict(stack -> admission(slot.admission()).acceptsItem(this, slot.id(), stack.copy()), i);
            }
            if (slot.itemTag() != null) {
                final var tag = TagKey.create(Registries.ITEM, slot.itemTag());
                final var address = items.address(i);
                // Restricted through the partition with its local slot, unlike the flat-index
                // calls above.
                items.inventory(address.inventory()).restrict(stack -> stack.is(tag), address.slot());
            }
        }
        if (definition.behavior().legacyUpgradeStorage() != null) {
            final var storage = definition.behavior().legacyUpgradeStorage();
            // Old layout kept gearbox and capacitor at slots 4 and 5 of the shared storage.
            final var layout = new ArrayList<ItemInventories.Address>();
            // The loop also shifts the later slots: old 0 to 3 stay at 0 to 3 of the storage, and
            // old 6 to 10 move down two to 4 to 8, for example old 7 becomes storage slot 5.
            for (int old = 0; old < 11; old++) {
                layout.add(old == 4 ? new ItemInventories.Address("mmdlib_gearbox", 0)
                        : old == 5 ? new ItemInventories.Address("mmdlib_capacitor", 0)
                        : new ItemInventories.Address(storage, old < 4 ? old : old - 2));
            }
            items.migrateLayout(storage, layout);
        }
        // Each id resolves to the first slot declared with that id; an unknown id throws
        // IllegalArgumentException.
        this.rangeSlots = definition.behavior().rangeSlots().stream()
                .map(id -> IntStream.range(0, definition.slots().size())
                        .filter(slotIndex -> definition.slots().get(slotIndex).id().equals(id))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Unknown range slot: " + id)))
                .toList();
        for (final int slot : rangeSlots) {
            items.limit(1, slot);
        }
        // The gearbox socket holds up to 8 gearbox items only, and features reads its count live,
        // giving 0 when the slot holds anything else.
        if (definition.behavior().gearboxSlot() != null) {
            final var index = IntStream.range(0, definition.slots().size())
                    .filter(slotIndex -> definition.slots().get(slotIndex).id().equals(definition.behavior().gearboxSlot()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown gearbox slot"));
            final var address = items.address(index);
            final var socket = items.inventory(address.inventory());
            socket.limit(8, address.slot());
            socket.restrict(stack -> stack.getItem() instanceof GearboxUpgradeItem, address.slot());
            features.gearboxes(() -> {
                final var stack = socket.getStackInSlot(address.slot());
                return stack.getItem() instanceof GearboxUpgradeItem ? stack.getCount() : 0;
            });
        }
        // Capacitors scale the energy storage, so they need one, and they cannot share the gearbox
        // slot; when no gearbox slot is set the equality test is simply false.
        if (definition.behavior().capacitorSlot() != null) {
            if (energy == null) {
                throw new IllegalArgumentException("Capacitors require energy storage");
            }
            if (definition.behavior().capacitorSlot().equals(definition.behavior().gearboxSlot())) {
                throw new IllegalArgumentException("Gearbox and capacitor require different slots");
            }
            final var index = IntStream.range(0, definition.slots().size())
                    .filter(slotIndex -> definition.slots().get(slotIndex).id().equals(definition.behavior().capacitorSlot()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown capacitor slot"));
            final var address = items.address(index);
            final var socket = items.inventory(address.inventory());
            socket.limit(8, address.slot());
            socket.restrict(stack -> stack.getItem() instanceof CapacitorUpgradeItem, address.slot());
            // energy is non-null here, which implies power is non-null too. The base capacity and
            // rates come from the power definition, and the supplier reports how many capacitor
            // items are socketed.
            final var capacitors = new CapacitorUpgrades(
                    energy,
                    power.capacity(),
                    power.input(),
                    power.output(),
                    () -> {
                        final var stack = socket.getStackInSlot(address.slot());
                        return stack.getItem() instanceof CapacitorUpgradeItem ? stack.getCount() : 0;
                    }
            );
            // Every change in the socket's partition triggers a refresh; the direct call applies
            // the state for the current contents once at construction.
            socket.changes().subscribe(capacitors::refresh);
            capacitors.refresh();
        }
        // The facing supplier lets automation map absolute sides to the machine's current
        // orientation.
        this.resources = new MachineResources(this, this::facing);
        final var highlights = MachineContent.screenHighlights(definition.id());
        for (final var group : definition.groups()) {
            // Groups without automation are visible to recipes only and get no side configuration.
            if (!group.automation()) {
                resources.recipeOnlyItems(
                        group.id(),
                        items,
                        group.members().stream().mapToInt(Integer::intValue).toArray()
                );
                continue;
            }
            // Members are flat slot indexes; indexOf converts each to its position within the
            // group's inventory slots, so if those slots are 3, 4 and 7, member 7 becomes index 2.
            resources.items(
                    new ResourceGroup<>(
                            group.id(),
                            definition.groupName(group.id()),
                            group.color(),
                            ResourceType.ITEMS,
                            group.mode(),
                            group.members().stream().map(definition.inventorySlots(group.id())::indexOf).toList(),
                            highlights.get(group.id()),
                            new SideConfig(group.mode())
                    ),
                    items.inventory(group.id())
            );
        }
        // Energy is one resource at index 0, input-only by default; players can change sides
        // through its SideConfig.
        if (energy != null) {
            resources.energy(
                    new ResourceGroup<>(
                            "energy",
                            definition.groupName(definition.power().id()),
                            definition.power().color(),
                            ResourceType.ENERGY,
                            IoMode.INPUT,
                            List.of(0),
                            highlights.get(definition.power().id()),
                            new SideConfig(IoMode.INPUT)
                    ),
                    energy
            );
        }
        if (definition.fluids() != null) {
            for (final var group : definition.fluids().groups()) {
                if (!group.automation()) {
                    resources.recipeOnlyFluids(
                            group.id(),
                            fluids,
                            group.members().stream().mapToInt(Integer::intValue).toArray()
                    );
                    continue;
                }
                // All tanks live in one FluidStorage, so tank indexes are used directly with no
                // remapping.
                resources.fluids(
                        new ResourceGroup<>(
                                group.id(),
                                definition.groupName(group.id()),
                                group.color(),
                                ResourceType.FLUIDS,
                                group.mode(),
                                group.members(),
                                highlights.get(group.id()),
                                new SideConfig(group.mode())
                        ),
                        fluids
                );
            }
        }
        // Each ghost group starts with the default item in every slot, when one is set, and is
        // readable by recipes but never by automation.
        for (final var ghost : definition.ghosts()) {
            final var samples = new GhostItemGroup(ghost.count());
            if (ghost.defaultItem() != null) {
                for (int i = 0; i < ghost.count(); i++) {
                    samples.set(i, new ItemStack(BuiltInRegistries.ITEM.get(ghost.defaultItem())));
                }
            }
            ghosts.put(ghost.id(), samples);
            resources.recipeOnlyGroup(ghost.id(), samples);
        }
        // Recipe inputs must be linked before build(), and processors below are created only after
        // build so their recipe views see the final layout.
        linkRecipeAdmission(recipes);
        resources.build();
        final var runtimeProcessors = new LinkedHashMap<String, Processor<?>>();
        // Declared processors reuse any instance already made as the energy provider; all others
        // become RecipeProcessor lanes over the recipe inventory restricted to their bindings.
        for (final var config : processorConfigurations) {
            final Processor<?> value;
            if (config.declaration() != null) {
                value = customProcessors.computeIfAbsent(
                        config.id(),
                        ignored -> config.declaration().create(config.id(), this)
                );
            } else {
                final var lane = new RecipeProcessor(
                        config.id(),
                        recipeType(config, recipes),
                        resources.recipes().view(config.bindings()),
                        Component.literal(config.name())
                );
                if (config.selection() != null) {
                    lane.selectable(config.selection().defaultRecipe());
                }
                bindCycleCallbacks(lane, config);
                value = lane;
            }
            // Only RecipeProcessor and StoredProcessor take the per-tick energy cost; other
            // processor kinds get none from here.
            if (value instanceof RecipeProcessor lane) {
                lane.operatingCost(config.energyPerTick());
            } else if (value instanceof StoredProcessor custom) {
                custom.operatingCost(config.energyPerTick());
            }
            features.add(value);
            runtimeProcessors.put(config.id(), value);
            // The primary processor's targets use the plain key and others get a suffix, so a
            // non-primary processor with id grinder is stored under mmdlib:work_targets/grinder.
            if (value instanceof WorkTargets.Provider provider) {
                final var targets = new WorkTargets(config.id().equals(definition.processor())
                        ? "mmdlib:work_targets"
                        : "mmdlib:work_targets/" + config.id(), provider::workingBlocks, value::processing);
                workTargets.put(config.id(), targets);
                features.add(targets);
            }
        }
        if (definition.processor() != null) {
            features.primaryProcessor(definition.processor());
        }
        // Built from the automation inventory, which only exists after resources.build().
        this.inventory = genericInventory(resources.automation());
        if (definition.itemStorageId() != null) {
            inventory.items(definition.itemStorageId(), items);
        }
        if (definition.fluids() != null) {
            inventory.fluids(definition.fluids().id(), fluids);
        }
        // A feature type may produce null for a declaration, which is skipped.
        for (final var declaration : definition.behavior().features()) {
            final var feature = MachineFeatureTypes.create(declaration, this);
            if (feature != null) {
                features.add(feature);
            }
        }
        // READ is chosen only when the redstone feature's default-mode option is exactly
        // pause-while-powered; otherwise the mode is IGNORE.
        final var redstoneMode = definition.behavior().feature(BuiltinDrawers.REDSTONE)
                .filter(redstoneFeature -> "pause-while-powered".equals(redstoneFeature.options().get("default-mode")))
                .map(redstoneFeature -> RedstoneControl.Mode.READ)
                .orElse(RedstoneControl.Mode.IGNORE);
        // A control exists when redstone is enabled or a comparator source is set; with only a
        // comparator source, every face is disabled for redstone input below.
        this.redstone = !definition.redstone() && definition.behavior().comparatorSource() == null ? null : new RedstoneControl(this, List.of(features), redstoneMode)
                .comparatorSource(definition.behavior().comparatorSource());
        if (redstone != null && !definition.redstone()) {
            redstone.disabledFaces(EnumSet.allOf(RelativeFace.class));
        }
        // A one-element array lets the lambda memoise the variable graph, so it is built at most
        // once and shared by features, visuals and shapes; it is built now only when appearance
        // conditions or shapes need it.
        final VisualVariables[] graph = new VisualVariables[1];
        final Supplier<VisualVariables> sharedVariables = () -> {
            if (graph[0] == null) {
                graph[0] = BuiltinVisualVariables
                        .forProcessors(definition, runtimeProcessors, items, fluids, energy);
            }
            return graph[0];
        };
        features.bindVisualVariables(sharedVariables);
        final var emptyVariables = new VisualVariables.Builder().build();
        this.visuals = new MachineVisualState(definition
                .hasConditionalAppearance() ? sharedVariables.get() : emptyVariables, definition.visualConditions());
        this.shapes = new MachineShapeState(
                definition.behavior().shapes(),
                definition.behavior().shapes().isEmpty() ? emptyVariables : sharedVariables.get(),
                () -> {
                    if (level == null) {
                        return;
                    }
                    if (level.isClientSide) {
                        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
                    } else if (!isRemoved()) {
                        FeatureSync.send(this);
                    }
                }
        );
    }

    public VoxelShape shape(final Direction facing) {
        return shapes.shape(facing);
    }

    @Override
    public Level level() {
        return getLevel();
    }

    @Override
    public BlockPos position() {
        return getBlockPos();
    }

    @Override
    public BlockState blockState() {
        return getBlockState();
    }

    @Override
    public ItemStack item() {
        final ItemStack stack = new ItemStack(getBlockState().getBlock());
        // The stack carries this entity's collected components, so placing it again can restore
        // its contents.
        stack.applyComponents(collectComponents());
        return stack;
    }

    /**
     * Refuses non-server players, other dimensions, players who cannot build or interact here, and
     * stale entities. It then fires a block-break event as if the player broke the block, and
     * checks removal and identity again because event handlers may change the world.
     */
    @Override
    public boolean authorizePickup(final Player player) {
        if (!(player instanceof ServerPlayer serverPlayer) || level == null || level.isClientSide
                || player.level() != level || !player.mayBuild()
                || !level.mayInteract(player, worldPosition) || isRemoved()
                || level.getBlockEntity(worldPosition) != this) {
            return false;
        }
        final var event = CommonHooks.fireBlockBreak(
                level,
                serverPlayer.gameMode.getGameModeForPlayer(),
                serverPlayer,
                worldPosition,
                getBlockState()
        );
        return !event.isCanceled() && !isRemoved() && level.getBlockEntity(worldPosition) == this;
    }

    @Override
    public void remove() {
        if (level != null) {
            // Passes false as the moving flag, so the block is removed as a normal removal rather
            // than a piston-style move.
            level.removeBlock(worldPosition, false);
        }
    }

    @Override
    public boolean removed() {
        return isRemoved();
    }

    void afterPlacement(final Runnable action) {
        // While snapshots are captured the placement may still be undone, so the action waits for
        // completePlacement; otherwise it runs at once.
        if (level != null && level.captureBlockSnapshots) {
            final var previous = placementComplete;
            placementComplete = () -> {
                if (previous != null) {
                    previous.run();
                }
                action.run();
            };
        } else {
            action.run();
        }
    }

    void completePlacement() {
        final var action = placementComplete;
        // Cleared before running, so a re-entrant or failing action cannot run twice; actions are
        // dropped if the entity is gone or was replaced at this position.
        placementComplete = null;
        if (action != null && level != null && !isRemoved() && level.getBlockEntity(worldPosition) == this) {
            action.run();
        }
    }

    void notifyPlacement(final Player placer, final ItemStack item) {
        // Skipped on the client and for removed entities, and the flag is set before processors
        // run, so a re-entrant call returns early.
        if (placementNotified || level == null || level.isClientSide() || isRemoved()) {
            return;
        }
        placementNotified = true;
        final var placement = new MachinePlacement(level, worldPosition, getBlockState(), placer, item);
        features.allProcessors().forEach(processor -> processor.placed(placement));
        setChanged();
    }

    @Override
    public void changed() {
        changed(true);
    }

    @Override
    public List<ItemStack> inventoryContents(final String name) {
        final ItemStorage storage = items.inventory(name);
        return IntStream.range(0, storage.getSlots())
                .mapToObj(slot -> storage.getStackInSlot(slot).copy())
                .toList();
    }

    @Override
    public void changed(final boolean synchronize) {
        setChanged();
        // changed(false) only marks the entity dirty, without asking features to sync to clients.
        if (!synchronize) {
            return;
        }
        features.markSync();
    }

    public PortableProcessor portable() {
        // Returns null unless the behavior is portable and the primary processor implements
        // PortableProcessor.
        if (!definition.behavior().portable()) {
            return null;
        }
        return features.findProcessor(definition.processor(), PortableProcessor.class)
                .orElse(null);
    }

    @Override
    public boolean screenStatsDrawer() {
        return definition.behavior().drawers();
    }

    @Override
    public boolean screenAutomationAddons() {
        return definition.behavior().drawers();
    }

    @Override
    public AutomationInventory screenAutomation() {
        // With drawers disabled the screen gets no automation inventory at all.
        return definition.behavior().drawers() ? super.screenAutomation() : null;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // A saved facing the definition does not allow is reset to its default, on whichever
        // facing property the block state has, checking FACING before HORIZONTAL_FACING.
        if (level != null && !level.isClientSide()
                && !definition.behavior().facing().directions().contains(facing())) {
            final var property = getBlockState().hasProperty(BlockStateProperties.FACING)
                    ? BlockStateProperties.FACING : BlockStateProperties.HORIZONTAL_FACING;
            level.setBlock(worldPosition, getBlockState().setValue(property,
                    definition.behavior().facing().defaultDirection()), Block.UPDATE_CLIENTS);
        }
        if (level != null && !level.isClientSide) {
            features.findProcessor(definition.processor(), StoredProcessor.class)
                    .ifPresent(StoredProcessor::refreshDerived);
        }
        // Finishes a recipe-based ghost migration that loadMachineData could not do without a
        // level, then marks the entity dirty so the result is saved.
        if (legacyGhostRecipe != null && level != null && !level.isClientSide) {
            migrateGhostRecipe(legacyGhostRecipe, level.registryAccess());
            legacyGhostRecipe = null;
            setChanged();
        }
        if (level != null && !level.isClientSide) {
            // Visual state changes are applied by scheduling a block tick one tick ahead rather
            // than immediately.
            visuals.start(() -> level.scheduleTick(
                    worldPosition,
                    getBlockState().getBlock(),
                    1
            ));
        }
    }

    @Override
    public void setRemoved() {
        // Visual updates stop before removal so no further block ticks are scheduled for a removed
        // entity.
        visuals.stop();
        super.setRemoved();
    }

    void flushVisuals() {
        visuals.flush(this);
    }

    @Override
    protected void saveClientData(final CompoundTag tag, final HolderLookup.Provider registries) {
        // Clients receive visual state and ghost samples so the screen and model can show them.
        tag.put("visuals", visuals.write());
        saveGhosts(tag, registries);
    }

    @Override
    protected void loadClientData(final CompoundTag tag, final HolderLookup.Provider registries) {
        // Shapes are refreshed before visuals are read so both reflect the same incoming state.
        shapes.refresh();
        visuals.read(tag.getCompound("visuals"), this);
        readGhosts(tag, registries);
    }

    @Override
    public ItemStack screenGhost(final String inventory, final int slot) {
        final GhostItemGroup group = ghosts.get(inventory);
        // Unknown ghost groups read as empty instead of failing.
        return group == null ? ItemStack.EMPTY : group.peek(slot);
    }

    @Override
    public boolean setScreenGhost(final Player player, final String inventory, final int slot, final ItemStack sample) {
        final GhostItemGroup group = ghosts.get(inventory);
        // Changes are refused on the client, for unknown groups, and when the group rejects the
        // slot or sample; a change that succeeds is saved and synced.
        if (group == null || level != null && level.isClientSide || !group.set(slot, sample)) {
            return false;
        }
        setChanged();
        features.markSync();
        return true;
    }

    private void saveGhosts(final CompoundTag tag, final HolderLookup.Provider registries) {
        final CompoundTag saved = new CompoundTag();
        // One compound per group id, nested under a single key, so groups absent from the
        // definition are never written.
        ghosts.forEach((id, group) -> saved.put(id, group.save(registries)));
        tag.put("mmdlib_ghost_items", saved);
    }

    private void readGhosts(final CompoundTag tag, final HolderLookup.Provider registries) {
        final CompoundTag saved = tag.getCompound("mmdlib_ghost_items");
        // Only groups the definition declares are read; any of them missing from the tag keep
        // their current contents, and saved ids with no matching group are ignored.
        ghosts.forEach((id, group) -> {
            if (saved.contains(id)) {
                group.load(saved.getCompound(id), registries);
            }
        });
    }

    @Override
    protected void saveMachineData(final CompoundTag tag, final HolderLookup.Provider registries) {
        // Reads any existing mmdlib_machine compound from the tag first, so other data already
        // stored under it is kept when ghosts are added.
        final CompoundTag metadata = tag.getCompound("mmdlib_machine");
        saveGhosts(metadata, registries);
        tag.put("mmdlib_machine", metadata);
    }

    @Override
    protected void loadMachineData(final CompoundTag tag, final HolderLookup.Provider registries) {
        shapes.refresh();
        legacyGhostRecipe = null;
        // Ghosts are reset to their defaults first, so groups absent from the saved data come back
        // as defaults and not as whatever an earlier load left.
        for (final var ghost : definition.ghosts()) {
            final ItemStack sample = ghost.defaultItem() == null ? ItemStack.EMPTY
                    : new ItemStack(BuiltInRegistries.ITEM.get(ghost.defaultItem()));
            for (int i = 0; i < ghost.count(); i++) {
                ghosts.get(ghost.id()).set(i, sample);
            }
        }
        CompoundTag metadata = tag.getCompound("mmdlib_machine");
        // Without nested ghost data, the top-level tag is read instead, unless the item storage or
        // fluid storage uses the same key, in which case that key holds other data.
        if (!metadata.contains("mmdlib_ghost_items")
                && !"mmdlib_ghost_items".equals(definition.itemStorageId())
                && (definition.fluids() == null || !definition.fluids().id().equals("mmdlib_ghost_items"))) {
            metadata = tag;
        }
        readGhosts(metadata, registries);
        if (!definition.hasProcessor()) {
            return;
        }
        final CompoundTag old = tag.getCompound("features").getCompound(definition.processor());
        // Migrates a saved recipe selection only when no ghost data exists, the primary
        // processor's saved data has a selection, and there is exactly one ghost group with
        // exactly one slot.
        if (metadata.contains("mmdlib_ghost_items") || !old.contains("selection")
                || ghosts.size() != 1 || ghosts.values().iterator().next().size() != 1) {
            return;
        }
        final var id = ResourceLocation.tryParse(old.getCompound("selection").getString("recipe"));
        // The slot is cleared first, so an unparsable id or a recipe that cannot be found leaves
        // it empty instead of holding the default.
        ghosts.values().iterator().next().set(0, ItemStack.EMPTY);
        if (id == null) {
            return;
        }
        // Recipes need a level, so without one the id is held until onLoad.
        if (level == null) {
            legacyGhostRecipe = id;
            return;
        }
        migrateGhostRecipe(id, registries);
    }

    /**
     * Needs a non-null level; callers use it only once one is set. Only MachineRecipeEntry recipes
     * supply a result, and any other recipe leaves the slot empty.
     */
    private void migrateGhostRecipe(final ResourceLocation id, final HolderLookup.Provider registries) {
        final var recipe = level.getRecipeManager().byKey(id).orElse(null);
        if (recipe != null && recipe.value() instanceof MachineRecipeEntry entry) {
            ghosts.values().iterator().next().set(0, entry.getResultItem(registries));
        }
    }

    public ModelData getModelData() {
        return visuals.modelData();
    }

    public boolean running() {
        // True if any processor currently reports RUNNING.
        return features.processors().stream()
                .anyMatch(value -> value.status() == RecipeProcessor.Status.RUNNING);
    }

    private void bindCycleCallbacks(final RecipeProcessor lane, final ProcessorConfiguration config) {
        // Cycle-start events and finish effects fire on the server only; the finish handler plays
        // the sound before dispatching its event.
        lane.cycleCallbacks(cycle -> {
            final var current = level;
            if (current instanceof ServerLevel server) {
                config.events().start().ifPresent(id -> fire(id, MaterialEventTypes.MACHINE_CYCLE_START, server, config.id(), cycle));
            }
        }, cycle -> {
            final var current = level;
            if (!(current instanceof ServerLevel server)) {
                return;
            }
            config.sounds().finish().ifPresent(sound -> server.playSound(
                    null,
                    worldPosition,
                    SoundDefinition.event(sound),
                    SoundSource.BLOCKS,
                    1.0F,
                    1.0F
            ));
            config.events().finish().ifPresent(id -> fire(id, MaterialEventTypes.MACHINE_CYCLE_FINISH, server, config.id(), cycle));
        });
    }

    private void fire(final ResourceLocation id, final MaterialEvent<MaterialEventContexts.MachineCycle> event, final ServerLevel server, final String processor, final CyclePlan cycle) {
        // The event context carries this entity, its position, the machine and processor ids, and
        // the cycle's recipe and time.
        MaterialExtensions.GLOBAL.events().dispatch(id, event, new MaterialEventContexts.MachineCycle(
                this,
                server,
                worldPosition,
                definition.id(),
                cycle.recipe(),
                cycle.time(),
                processor
        ));
    }

    public void clientTick() {
        // Sounds tick every client tick; work targets are drawn only for processors that are
        // currently processing, with positions shared between processors shown once.
        MachineSoundsClient.tick(this);
        final var active = workTargets.entrySet().stream()
                .filter(entry -> features.findProcessor(entry.getKey()).map(Processor::processing).orElse(false))
                .flatMap(entry -> entry.getValue().targets().stream())
                .distinct()
                .toList();
        if (!active.isEmpty()) {
            MachineWorkDisplay.tick(this, active, visualizerStyle().workColor());
        }
    }

    @Override
    public VisualizerStyle visualizerStyle() {
        return definition.behavior().visualizers();
    }

    /**
     * Unlike clientTick, this lists the targets of every processor whether it is processing or
     * not, with duplicates removed.
     */
    public List<BlockPos> workingBlocks() {
        return workTargets.values().stream()
                .flatMap(targets -> targets.targets().stream())
                .distinct()
                .toList();
    }

    @Override
    protected EnergyBuffer powerStorage() {
        return energy;
    }

    @Override
    public int rangeUpgrades() {
        // Reads the range slots live, so the count follows whatever is in them now.
        return RangeUpgrades.count(rangeSlots.stream().map(items::getStackInSlot).toList());
    }

    @Override
    public FluidStorage screenFluids() {
        return fluids;
    }

    @Override
    public Optional<Component> screenTankName(final int tank) {
        // A tank's name comes from the first fluid group that lists it; a tank in no group has
        // none.
        if (definition.fluids() == null) {
            return Optional.empty();
        }
        return definition.fluids().groups().stream()
                .filter(group -> group.members().contains(tank))
                .map(group -> definition.groupName(group.id()))
                .findFirst();
    }

    @Override
    public String screenDefinitionFingerprint() {
        return definition.checksum();
    }

    @Override
    public DrawerSettings screenDrawerSettings(final String featureId, final DrawerDefinition drawer) {
        // A named feature uses the settings of the declared feature with that id. Otherwise the
        // drawer's feature type is looked up, and the built-in types listed in DECLARED_DRAWERS
        // stay hidden unless the definition declares them.
        if (featureId != null) {
            return definition.behavior().features().stream()
                    .filter(feature -> feature.id().equals(featureId))
                    .findFirst()
                    .map(MachineFeatureDefinition::drawerSettings)
                    .orElse(DrawerSettings.DEFAULT);
        }
        final var type = BuiltinDrawers.featureType(drawer);
        return definition.behavior().feature(type)
                .map(MachineFeatureDefinition::drawerSettings)
                .orElse(DECLARED_DRAWERS.contains(type) ? DrawerSettings.HIDDEN : DrawerSettings.DEFAULT);
    }

    @Override
    public ItemInventories screenItems() {
        return items;
    }

    @Override
    public RedstoneControl screenRedstone() {
        return redstone;
    }

    @Override
    public Map<String, SideConfig> screenSides() {
        // A new map is built on each call, keyed by automation group id.
        final Map<String, SideConfig> sides = new HashMap<>();
        resources.automation().groups().forEach(group -> sides.put(group.id(), group.sides()));
        return sides;
    }

    @Override
    protected MachineInventoryLifecycle machineInventory() {
        return inventory;
    }

    @Override
    public int[] screenRecipeSlots(final ResourceLocation category) {
        // For a category this machine processes, the groups bound by matching processors are
        // collected, and a processor with no bindings counts as bound to every group. Only INPUT
        // groups among them contribute, returned as distinct flat slot indexes; if the only
        // binding targets group in1, the result is in1's slots.
        if (!definition.processes(category)) {
            return new int[0];
        }
        final Set<String> targets = new HashSet<>();
        for (final var config : processorConfigurations) {
            if (config.recipeType() != null && config.recipeType().id().equals(category)) {
                if (config.bindings().isEmpty()) {
                    definition.groups().forEach(group -> targets.add(group.id()));
                } else {
                    targets.addAll(config.bindings().values());
                }
            }
        }
        return definition.groups().stream()
                .filter(group -> group.mode() == IoMode.INPUT && targets.contains(group.id()))
                .flatMap(group -> group.members().stream())
                .distinct()
                .mapToInt(Integer::intValue)
                .toArray();
    }

    @Override
    protected void recoverResources(final Level level, final BlockPos pos, final CompoundTag payload) {
        // Drops one recovery item holding the whole payload at the center of the block.
        Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, MachineRecoveryItem.create(payload));
    }
}
