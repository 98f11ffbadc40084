/*
 * Collects a machine block entity's item, fluid and energy resource groups, validates them, and
 * derives two products: an AutomationInventory over the capability groups and a MachineInventory
 * addressed by recipe keys. Calls come in two phases: the registration methods run first, then
 * build freezes the object, and recipes() and automation() work only after build. Every capability
 * group is also a recipe binding under its own id, recipeGroup adds keys spanning several groups,
 * and recipe-only groups are recipe-addressable without capabilities. build finally turns the
 * recorded recipeInputs calls into insertion filters installed on the underlying storages.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntFunction;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import zone.moddev.mc.lib.api.automation.AutomationInventory;
import zone.moddev.mc.lib.api.automation.ResourceGroup;
import zone.moddev.mc.lib.api.automation.ResourceType;
import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.api.capabilities.FluidStorage;
import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.api.capabilities.ItemStorage;
import zone.moddev.mc.lib.api.capabilities.ItemStore;
import zone.moddev.mc.lib.api.capabilities.Role;
import zone.moddev.mc.lib.machine.inventory.ItemGroup;
import zone.moddev.mc.lib.machine.inventory.MachineInventory;
import zone.moddev.mc.lib.machine.inventory.SlotGroup;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;

/** Validates a machine's resource groups, builds automation boundaries and group-aware recipe inventories. */
public final class MachineResources {
    /**
     * Pairs a group with the storage object its indices refer to: an ItemStore, FluidStorage or
     * EnergyBuffer depending on the registering method.
     */
    private record Binding(ResourceGroup<?> group, Object storage) {}
    private final BlockEntity owner;
    private final java.util.function.Supplier<Direction> facing;
    private final Map<String, Binding> bindings = new LinkedHashMap<>();
    /**
     * Maps every recipe key, meaning each group id and each recipeGroup key, to the bindings it
     * spans; it also serves as the registry for duplicate ids.
     */
    private final Map<String, List<Binding>> recipeBindings = new LinkedHashMap<>();
    /**
     * A recipeInputs call held until build; aliases map an input name to the recipe key it
     * resolves to.
     */
    private record Admission(MachineRecipeType type, Map<String, String> aliases, List<String> inputs) {}
    private final List<Admission> admissions = new ArrayList<>();
    /**
     * A storage plus the member indices whose insertion filters should be restricted.
     */
    private record FilterTarget(Object storage, List<Integer> members) {}
    /**
     * Filled only by recipeOnlyItems and recipeOnlyFluids, so only those recipe-only groups can be
     * filter targets.
     */
    private final Map<String, FilterTarget> recipeOnlyTargets = new LinkedHashMap<>();
    private final Map<String, SlotGroup> recipeOnly = new LinkedHashMap<>();
    /**
     * Null until build, so it doubles as the built flag checked by ensureOpen and requireBuilt.
     */
    private MachineInventory recipes;
    private AutomationInventory automation;

    public MachineResources(BlockEntity owner, java.util.function.Supplier<Direction> facing) {
        this.owner = Objects.requireNonNull(owner);
        this.facing = Objects.requireNonNull(facing);
    }

    public MachineResources items(ResourceGroup<IItemHandler> group, ItemStore storage) {
        check(group, storage.getSlots(), storage::role);
        add(group, storage);
        // For each side the capability is a view in which non-members are DISABLED and members use
        // the group's mode for that side.
        group.bind(facing, side -> storage.view(index ->
            group.contains(index) ? group.mode(side) : IoMode.DISABLED));
        return this;
    }

    public MachineResources fluids(ResourceGroup<IFluidHandler> group, FluidStorage storage) {
        check(group, storage.getTanks(), storage::role);
        add(group, storage);
        group.bind(facing, side -> storage.view(index ->
            group.contains(index) ? group.mode(side) : IoMode.DISABLED));
        return this;
    }

    public MachineResources energy(ResourceGroup<IEnergyStorage> group, zone.moddev.mc.lib.api.capabilities.EnergyBuffer storage) {
        // Energy is treated as a storage of size 1 with role STORAGE, so the group may only
        // contain index 0.
        check(group, 1, index -> Role.STORAGE);
        add(group, storage);
        group.bind(facing, side -> storage.view(() -> group.mode(side)));
        return this;
    }

    /**
     * Each member must be below size, and its role must permit every direction the group supports:
     * a group that supports insertion cannot include a slot whose role forbids inserting.
     */
    private void check(ResourceGroup<?> group, int size, IntFunction<Role> role) {
        ensureOpen();
        if (group.members().isEmpty()) throw invalid(group.id(), "no members");
        for (int index : group.members()) {
            if (index >= size) throw invalid(group.id(), "member " + index + " outside storage of size " + size);
            Role allowed = role.apply(index);
            if (group.supported().canInsert() && !allowed.canInsert()
                || group.supported().canExtract() && !allowed.canExtract()) {
                throw invalid(group.id(), "member " + index + " role " + allowed + " conflicts with " + group.supported());
            }
        }
    }

    private void add(ResourceGroup<?> group, Object storage) {
        // Checked against recipeBindings, so a group id cannot reuse another group's id or an
        // existing recipeGroup key.
        if (recipeBindings.containsKey(group.id())) throw invalid(group.id(), "duplicate ID");
        String inventory = group.inventory().isEmpty() ? group.id() : group.inventory();
        for (Binding previous : bindings.values()) {
            if (previous.group.type() != group.type()) continue;
            // Item overlap is physical: two members collide when they resolve to the same
            // ItemStorage and local slot, even through different ItemStore objects.
            if (storage instanceof ItemStore items && previous.storage instanceof ItemStore old
                && group.members().stream().anyMatch(index -> previous.group.members().stream().anyMatch(old_index ->
                items.storage(index) == old.storage(old_index) && items.localSlot(index) == old.localSlot(old_index)))) {
                throw invalid(group.id(), "overlapping members");
            }
            // On the same storage object the new group adopts the earlier group's inventory name
            // and must not share any index with it.
            if (previous.storage != storage) continue;
            inventory = previous.group.inventory();
            if (group.members().stream().anyMatch(previous.group::contains)) {
                throw invalid(group.id(), "overlapping members");
            }
        }
        // Only item groups get the resolved inventory name written back.
        if (group.type() == ResourceType.ITEMS) group.inventory(inventory);
        Binding binding = new Binding(group, storage);
        bindings.put(group.id(), binding);
        recipeBindings.put(group.id(), List.of(binding));
    }

    public MachineResources recipeGroup(String key, String... groups) {
        ensureOpen();
        // Groups may span different storages only when all of them are item stores, since
        // itemGroup can merge several physical item storages; member order follows the order of
        // groups.
        if (key == null || key.isBlank() || groups.length == 0) throw invalid(key, "empty recipe mapping");
        if (recipeBindings.containsKey(key)) throw invalid(key, "duplicate recipe binding");
        var selected = new ArrayList<Binding>();
        for (String id : groups) {
            Binding binding = bindings.get(id);
            if (binding == null) throw invalid(key, "unknown resource group " + id);
            if (selected.contains(binding)) throw invalid(key, "duplicate resource group " + id);
            if (!selected.isEmpty() && selected.getFirst().storage != binding.storage
                && (!(selected.getFirst().storage instanceof ItemStore) || !(binding.storage instanceof ItemStore))) {
                throw invalid(key, "recipe group must use one storage");
            }
            selected.add(binding);
        }
        // The list is copied, so later changes to the local list do not affect the binding.
        recipeBindings.put(key, List.copyOf(selected));
        return this;
    }

    /** Restricts the slots and tanks behind the listed inputs to stacks accepted by recipes of the given type. */
    public MachineResources recipeInputs(MachineRecipeType type, String... inputs) {
        return recipeInputs(type, java.util.Map.of(), inputs);
    }

    public MachineResources recipeInputs(MachineRecipeType type, java.util.Map<String, String> aliases, String... inputs) {
        ensureOpen();
        // Each input is checked now, but its targets are resolved again at build, so bindings
        // added later still count.
        for (String input : inputs) {
            String key = aliases.getOrDefault(input, input);
            // When aliases are given, every input must be one of their keys; otherwise an input
            // names a recipe key directly.
            if (!aliases.isEmpty() && !aliases.containsKey(input))
                throw invalid(input, "input is not bound in this recipe view");
            List<FilterTarget> targets = inputTargets(key);
            if (targets.stream().anyMatch(target -> !(target.storage instanceof ItemStore)
                    && !(target.storage instanceof FluidStorage)))
                throw invalid(input, "recipe input filtering requires items or fluids");
        }
        // Map.copyOf and List.of reject null entries, so a null alias or input fails here.
        admissions.add(new Admission(Objects.requireNonNull(type), java.util.Map.copyOf(aliases), List.of(inputs)));
        return this;
    }

    /** Registers a group that is recipe-addressable without being exposed through capabilities. */
    public MachineResources recipeOnlyGroup(String key, SlotGroup group) {
        ensureOpen();
        // The key is rejected when blank or already a recipe binding; short-circuiting keeps
        // putIfAbsent from inserting in those cases, and a non-null result there means a duplicate
        // recipe-only key.
        if (key == null || key.isBlank() || recipeBindings.containsKey(key)
            || recipeOnly.putIfAbsent(key, Objects.requireNonNull(group)) != null)
            throw invalid(key, "duplicate or empty recipe-only group");
        return this;
    }

    /** Registers physical slots as a recipe-only group that recipe input filtering can target. */
    public MachineResources recipeOnlyItems(String key, ItemStore storage, int... members) {
        recipeOnlyGroup(key, StorageGroups.items(storage, members));
        // Stored after recipeOnlyGroup succeeds, so a filter target exists only for a key that
        // registered.
        recipeOnlyTargets.put(key, new FilterTarget(storage, java.util.Arrays.stream(members).boxed().toList()));
        return this;
    }

    public MachineResources recipeOnlyFluids(String key, FluidStorage storage, int... members) {
        recipeOnlyGroup(key, StorageGroups.fluids(storage, members));
        recipeOnlyTargets.put(key, new FilterTarget(storage, java.util.Arrays.stream(members).boxed().toList()));
        return this;
    }

    /**
     * Recipe bindings take priority over recipe-only targets; a recipe-only group registered
     * without physical members cannot be filtered and throws here.
     */
    private List<FilterTarget> inputTargets(String key) {
        if (recipeBindings.containsKey(key)) return recipeBindings.get(key).stream()
            .map(binding -> new FilterTarget(binding.storage, binding.group.members())).toList();
        FilterTarget only = recipeOnlyTargets.get(key);
        if (only != null) return List.of(only);
        throw invalid(key, "recipe input filtering requires physical items or fluids");
    }

    public MachineResources build() {
        ensureOpen();
        var inventory = MachineInventory.builder();
        // Each recipe key becomes a slot group of the same id: item bindings are merged by
        // itemGroup, fluid members are flattened in binding order over the first binding's
        // storage, and anything else is wrapped as energy.
        recipeBindings.forEach((id, bound) -> {
            Object storage = bound.getFirst().storage;
            int[] members = bound.stream().flatMap(binding -> binding.group.members().stream()).mapToInt(Integer::intValue).toArray();
            SlotGroup group = storage instanceof ItemStore
                ? itemGroup(bound)
                : storage instanceof FluidStorage fluids ? StorageGroups.fluids(fluids, members)
                : StorageGroups.energy((EnergyBuffer) storage);
            inventory.group(id, group);
        });
        // Recipe-only groups are added after the bound groups under their own keys.
        recipeOnly.forEach(inventory::group);
        // Setting recipes closes the open phase; installRecipeAdmission must follow because its
        // filters read views of recipes.
        recipes = inventory.build();
        automation = new AutomationInventory(owner, bindings.values().stream().map(Binding::group).toList());
        installRecipeAdmission();
        return this;
    }

    private void installRecipeAdmission() {
        // Rules are keyed by storage instance and slot; predicates from all admissions for one
        // slot are combined so a stack is accepted if any admission accepts it.
        var itemRules = new java.util.IdentityHashMap<ItemStore, java.util.Map<Integer, List<java.util.function.Predicate<ItemStack>>>>();
        var fluidRules = new java.util.IdentityHashMap<FluidStorage, java.util.Map<Integer, List<java.util.function.Predicate<FluidStack>>>>();
        for (Admission admission : admissions) {
            // Each admission gets its own filter over a view of recipes seen through that
            // admission's aliases.
            RecipeInputFilters filters = new RecipeInputFilters(owner::getLevel, recipes.view(admission.aliases));
            for (String input : admission.inputs) {
                List<RecipeInputFilters.Link> links = List.of(new RecipeInputFilters.Link(admission.type, input));
                for (FilterTarget binding : inputTargets(admission.aliases.getOrDefault(input, input))) {
                    for (int slot : binding.members) {
                        if (binding.storage instanceof ItemStore items) itemRules
                            .computeIfAbsent(items, ignored -> new LinkedHashMap<>())
                            .computeIfAbsent(slot, ignored -> new ArrayList<>())
                            .add(stack -> filters.acceptsItem(links, stack));
                        else if (binding.storage instanceof FluidStorage fluids) fluidRules
                            .computeIfAbsent(fluids, ignored -> new LinkedHashMap<>())
                            .computeIfAbsent(slot, ignored -> new ArrayList<>())
                            .add(stack -> filters.acceptsFluid(links, stack));
                    }
                }
            }
        }
        // restrict is called once per targeted slot or tank with the combined predicate.
        itemRules.forEach((storage, slots) -> slots.forEach((slot, tests) ->
            storage.restrict(stack -> tests.stream().anyMatch(test -> test.test(stack)), slot)));
        fluidRules.forEach((storage, tanks) -> tanks.forEach((tank, tests) ->
            storage.restrict(stack -> tests.stream().anyMatch(test -> test.test(stack)), tank)));
    }

    public MachineInventory recipes() {
        requireBuilt();
        return recipes;
    }

    /**
     * Merges item bindings that may span several physical ItemStorage objects. The first pass
     * names each distinct storage inventory_0, inventory_1 and so on in first-seen order; the
     * second maps each member to its index in the combined ItemInventories. Example: A slots 0 and
     * 1 plus B slot 0 give inventory_0=A and inventory_1=B, with members index(inventory_0,0),
     * index(inventory_0,1) and index(inventory_1,0).
     */
    private static ItemGroup itemGroup(List<Binding> bound) {
        var physical = new java.util.IdentityHashMap<ItemStorage, String>();
        var desired = new LinkedHashMap<String, ItemStorage>();
        for (Binding binding : bound) {
            ItemStore items = (ItemStore) binding.storage;
            for (int member : binding.group.members()) {
                ItemStorage storage = items.storage(member);
                if (!physical.containsKey(storage)) {
                    String id = "inventory_" + physical.size();
                    physical.put(storage, id);
                    desired.put(id, storage);
                }
            }
        }
        var multiple = new ItemInventories(desired);
        var members = new ArrayList<Integer>();
        for (Binding binding : bound) {
            ItemStore items = (ItemStore) binding.storage;
            for (int member : binding.group.members()) {
                ItemStorage storage = items.storage(member);
                members.add(multiple.index(physical.get(storage), items.localSlot(member)));
            }
        }
        return StorageGroups.items(multiple, members.stream().mapToInt(Integer::intValue).toArray());
    }

    public AutomationInventory automation() {
        requireBuilt();
        return automation;
    }

    private void ensureOpen() {
        // Every registration method calls this first, so nothing can be added once build has
        // produced the inventories.
        if (recipes != null) throw new IllegalStateException("Resource definitions already built");
    }

    private void requireBuilt() {
        if (recipes == null) throw new IllegalStateException("Build resource definitions first");
    }

    /**
     * Messages carry the owner's class name, for example "PressBlockEntity resource group 'input':
     * no members".
     */
    private IllegalArgumentException invalid(String group, String detail) {
        return new IllegalArgumentException(owner.getClass().getSimpleName()
            + " resource group '" + group + "': " + detail);
    }
}
