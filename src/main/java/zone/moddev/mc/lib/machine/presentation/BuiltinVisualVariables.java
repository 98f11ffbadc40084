/*
 * Builds named visual variables for a machine from its recipe processors, item slot groups, fluid
 * tanks and energy buffer. Each provider method returns a lambda that, given a
 * `VisualVariables.Builder`, registers change signals with `observedBy` and adds variables, each
 * with a default value and a supplier that reads the live capability. `forProcessors` walks the
 * machine definition and registers one component per processor, inventory group, tank and power
 * source under keys such as "processors.<id>" or "tanks.<id>", then builds the result. Every
 * provider accepts a null capability: it then observes no signals, and every supplier returns its
 * default.
 */
package zone.moddev.mc.lib.machine.presentation;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.api.capabilities.FluidStorage;
import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.api.capabilities.ItemStorage;
import zone.moddev.mc.lib.api.capabilities.ItemStore;
import zone.moddev.mc.lib.api.util.ChangeSignal;
import zone.moddev.mc.lib.machine.definition.MachineDefinition;
import zone.moddev.mc.lib.machine.definition.ProcessorConfiguration;
import zone.moddev.mc.lib.machine.feature.Processor;
import zone.moddev.mc.lib.machine.feature.RecipeProcessor;
import zone.moddev.mc.lib.machine.recipe.CyclePlan;

/**
 * Visual variables for built-in machine capabilities. Each group is observed through the capability's change
 * signals; values are read through suppliers.
 */
public final class BuiltinVisualVariables {
    private BuiltinVisualVariables() {}

    /**
     * Activity signals are registered before running, status and paused, and progress signals
     * before progress; with a null processor both signal arrays are empty. Status is the
     * lower-cased enum name, so a missing status reads as "idle".
     */
    public static VisualVariableProvider processor(RecipeProcessor processor) {
        return vars -> vars.observedBy(processor == null ? new ChangeSignal[0] : new ChangeSignal[]{
                        processor.activityChanges()})
                .add("running", false, () -> processor != null && processor.processing())
                .add("status", "idle", () -> processor == null ? "idle"
                        : processor.clientState().status()
                        .orElse(RecipeProcessor.Status.IDLE)
                        .name()
                        .toLowerCase(Locale.ROOT))
                .add("paused", false, () -> processor != null && processor.paused())
                .observedBy(processor == null ? new ChangeSignal[0] : new ChangeSignal[]{
                        processor.progressChanges()})
                .add("progress", 0.0, () -> processorProgress(processor));
    }

    /**
     * Progress is the ratio of elapsed progress to the cycle plan's time, falling back to the
     * resume time when there is no cycle, and is capped at 1. For example, progress 30 of a 120
     * tick cycle gives 0.25, and a duration of 0 or less gives 0 rather than dividing by zero.
     */
    private static double processorProgress(RecipeProcessor processor) {
        if (processor == null) return 0;
        var state = processor.clientState();
        int duration = state.cycle().map(CyclePlan::time).orElse(state.resumeTime());
        return duration <= 0 ? 0 : Math.min(1, (double) state.progress() / duration);
    }

    public static VisualVariableProvider items(ItemStore items, List<Integer> slots) {
        // The slot list is copied, so later changes to the caller's list do not change which slots
        // are read.
        List<Integer> members = List.copyOf(slots);
        // Each slot is mapped to its backing storage, and `distinct` removes repeats, so a storage
        // shared by several slots contributes its change signal once.
        ChangeSignal[] sources = items == null ? new ChangeSignal[0] : members.stream()
                .map(items::storage)
                .distinct()
                .map(ItemStorage::changes)
                .toArray(ChangeSignal[]::new);
        // Count sums the stack sizes across the slots. Empty is true for an empty slot list,
        // because `allMatch` on no elements is true. Full needs the average fill to reach 1, which
        // only happens when every slot is at its limit.
        return vars -> vars.observedBy(sources)
                .add("count", 0.0, () -> items == null ? 0
                        : members.stream().mapToDouble(i -> items.getStackInSlot(i).getCount())
                        .sum())
                .add("fill", 0.0, () -> itemFill(items, members))
                .add("empty", true, () -> items == null || members.stream()
                        .allMatch(i -> items.getStackInSlot(i).isEmpty()))
                .add("full", false, () -> items != null && itemFill(items, members) >= 1);
    }

    /**
     * The result is the average over the slots of each stack's count divided by the smaller of the
     * slot limit and the item's max stack size, with each slot capped at 1. For example, 32 of 64
     * in one slot and an empty second slot give (0.5 + 0) / 2 = 0.25.
     */
    private static double itemFill(ItemStore items, List<Integer> slots) {
        if (items == null || slots.isEmpty()) return 0;
        return slots.stream().mapToDouble(i -> {
            var stack = items.getStackInSlot(i);
            int limit = Math.min(items.getSlotLimit(i), stack.getMaxStackSize());
            return stack.isEmpty() || limit <= 0 ? 0 : Math.min(1, (double) stack.getCount() / limit);
        }).average().orElse(0);
    }

    /**
     * The tank is addressed by its index in the fluid storage. Fill is capped at 1, and it is 0
     * when the capacity is zero or negative.
     */
    public static VisualVariableProvider tank(FluidStorage fluids, int tank) {
        return vars -> vars.observedBy(fluids == null ? new ChangeSignal[0] : new ChangeSignal[]{fluids.changes()})
                .add("amount", 0.0, () -> fluids == null
                        ? 0
                        : (double) fluids.getFluidInTank(tank).getAmount())
                .add("capacity", 0.0, () -> fluids == null ? 0 : (double) fluids.getTankCapacity(tank))
                .add("fill", 0.0, () -> fluids == null || fluids.getTankCapacity(tank) <= 0 ? 0
                        : Math.min(1, (double) fluids.getFluidInTank(tank).getAmount() / fluids.getTankCapacity(tank)))
                .add("empty", true, () -> fluids == null
                        || fluids.getFluidInTank(tank).isEmpty());
    }

    /**
     * Fill is stored energy over capacity, capped at 1, and it is 0 when the capacity is zero or
     * negative.
     */
    public static VisualVariableProvider energy(EnergyBuffer energy) {
        return vars -> vars.observedBy(energy == null ? new ChangeSignal[0] : new ChangeSignal[]{energy.changes()})
                .add("stored", 0.0, () -> energy == null ? 0 : (double) energy.stored())
                .add("capacity", 0.0, () -> energy == null ? 0 : (double) energy.capacity())
                .add("fill", 0.0, () -> energy == null || energy.capacity() <= 0 ? 0
                        : Math.min(1, (double) energy.stored() / energy.capacity()));
    }

    public static VisualVariables forMachine(MachineDefinition definition, Processor<?> processor,
                                             ItemInventories items, FluidStorage fluids, EnergyBuffer energy) {
        // The single processor is wrapped in a one-entry map keyed by its own key, and a null
        // processor becomes an empty map.
        return forProcessors(definition,
                processor == null ? Map.of() : Map.of(processor.key(), processor), items, fluids, energy);
    }

    public static VisualVariables forProcessors(MachineDefinition definition, Map<String, Processor<?>> processors,
                                                ItemInventories items, FluidStorage fluids, EnergyBuffer energy) {
        var vars = new VisualVariables.Builder();
        // A configured processor uses the live processor whose id matches. Without one, it uses
        // the declaration's schema, and without a declaration it uses `processor(null)`, whose
        // variables all stay at their defaults.
        for (ProcessorConfiguration config : definition.processors()) {
            vars.component("processors." + config.id(), processors.containsKey(config.id())
                    ? processors.get(config.id()) : config.declaration() != null
                    ? config.declaration().schema(config.id())
                    : processor(null));
        }
        for (var group : definition.groups()) {
            // The member list of each group is turned into positions within the group's inventory
            // slot list, and those positions are the slot indexes read by `items`.
            var indexes = definition.inventorySlots(group.id());
            vars.component("inventories." + group.id(),
                    items(items == null ? null : items.inventory(group.id()),
                            group.members().stream().map(indexes::indexOf).toList()));
        }
        if (definition.fluids() != null) {
            // Tanks are numbered by their order in the definition, so the i-th declared tank reads
            // index i of the fluid storage.
            for (int i = 0; i < definition.fluids().tanks().size(); i++) {
                vars.component("tanks." + definition.fluids().tanks().get(i).id(), tank(fluids, i));
            }
        }
        // The energy component is added only when the definition declares power.
        if (definition.power() != null) vars.component("energy." + definition.power().id(), energy(energy));
        return vars.build();
    }
}
