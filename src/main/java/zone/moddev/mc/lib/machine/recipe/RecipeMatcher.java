/*
 * Matches a machine recipe against an inventory and moves its resources in all-or-nothing steps.
 * `check` walks every input group, then every output group, without changing anything. For each
 * input group it records how much of each slot would be consumed, keyed by group name, and hands
 * that array to the output check of the same group, so outputs are measured against the planned
 * consumption. `consume` and `produce` each open one transaction from the inventory, commit it
 * only after every step succeeded, and return before the commit on the first failure.
 */
package zone.moddev.mc.lib.machine.recipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.machine.ingredient.FluidAmount;
import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.inventory.EnergyGroup;
import zone.moddev.mc.lib.machine.inventory.FluidGroup;
import zone.moddev.mc.lib.machine.inventory.ItemGroup;
import zone.moddev.mc.lib.machine.inventory.MachineInventory;
import zone.moddev.mc.lib.machine.inventory.MachineTx;
import zone.moddev.mc.lib.machine.inventory.SlotGroup;

/// Atomic structural matching and resource movement for [MachineRecipe].
public final class RecipeMatcher {
    private RecipeMatcher() {
    }

    /// Checks every input and output without draining or committing anything.
    ///
    /// @param recipe declarative structure
    /// @param inventory live inventory facts
    /// @return match result
    public static MatchResult check(MachineRecipe recipe, MachineInventory inventory) {
        // Group name to per-slot consumed amounts; an output group that has no input group of the
        // same name gets null and is checked without planned consumption.
        var planned = new HashMap<String, long[]>();
        for (var row : recipe.inputs().entrySet()) {
            var name = row.getKey();
            var group = inventory.group(name).orElse(null);
            if (group == null) return new MatchResult(MatchResult.Reason.NO_GROUP, name, -1);

            // The recipe time goes along so energy inputs are judged per tick rather than as one
            // total.
            var result = checkInputs(name, group, row.getValue(), recipe.time(), planned);
            if (!result.ok()) return result;
        }
        for (var row : recipe.outputs().entrySet()) {
            var name = row.getKey();
            var group = inventory.group(name).orElse(null);
            if (group == null) return new MatchResult(MatchResult.Reason.NO_GROUP, name, -1);

            var result = checkOutputs(name, group, row.getValue(), planned.get(name));
            if (!result.ok()) return result;
        }
        return MatchResult.OK;
    }

    /// Reports whether any declared non-energy input is at least partly present;
    /// recipes with only energy inputs report `true`.
    ///
    /// @param recipe structure
    /// @param inventory facts
    /// @return material presence
    public static boolean holdsSomeInput(MachineRecipe recipe, MachineInventory inventory) {
        // Stays true only when no input is a non-energy part, including a recipe with no inputs at
        // all; a missing group counts as nothing present.
        var energy = true;
        for (var row : recipe.inputs().entrySet()) {
            var group = inventory.group(row.getKey()).orElse(null);
            for (var input : row.getValue()) {
                if (input instanceof MachineIngredient.EnergyPart) continue;
                energy = false;
                if (group == null) continue;
                // Fresh claims for each input, so one ingredient is judged on its own and never
                // competes with the others for slots.
                var claims = new InputClaims(available(group));
                var amount = claim(claims, group, input, recipe.time());
                // A claim returns the unmet shortfall, so a value below the full amount means at
                // least part was found; -1 means a kind mismatch and is ignored.
                if (amount >= 0 && amount < input.amount()) return true;
            }
        }
        return energy;
    }

    /// Extracts one complete input set from a transaction.
    ///
    /// @param recipe structure
    /// @param inventory groups
    /// @return `true` when every needed resource was extracted
    public static boolean consume(MachineRecipe recipe, MachineInventory inventory) {
        // Every early return leaves the transaction uncommitted when the try block closes it.
        try (var tx = inventory.begin()) {
            for (var row : recipe.inputs().entrySet()) {
                var group = inventory.group(row.getKey()).orElse(null);
                if (group == null || !take(group, row.getValue(), tx)) return false;
            }
            tx.commit();
            return true;
        }
    }

    /// Inserts one complete output set into a transaction.
    ///
    /// @param recipe structure
    /// @param inventory groups
    /// @param random execution random
    /// @return `true` when every product fit atomically
    public static boolean produce(MachineRecipe recipe, MachineInventory inventory, RandomSource random) {
        try (var tx = inventory.begin()) {
            for (var row : recipe.outputs().entrySet()) {
                var group = inventory.group(row.getKey()).orElse(null);
                if (group == null) return false;
                for (var product : row.getValue()) {
                    // Only reserving products whose roll passes are inserted; a product that does
                    // not fit completely aborts the whole output set.
                    if (product.reservesOutput() && roll(product, random) && !put(group, product, tx)) return false;
                }
            }
            // Bonus item products go in after every reserving product, so they can only use the
            // room left over; a bonus into a non-item group fails the whole call.
            for (var row : recipe.outputs().entrySet()) {
                var group = inventory.group(row.getKey()).orElse(null);
                for (var product : row.getValue()) {
                    if (!product.reservesOutput() && product instanceof MachineProduct.ItemProduct item) {
                        if (!(group instanceof ItemGroup items)) return false;
                        bonus(items, item, random, tx);
                    }
                }
            }
            tx.commit();
            return true;
        }
    }

    /// Rolls a product's chance; products with a chance of at least one always pass.
    static boolean roll(MachineProduct product, RandomSource random) {
        // `nextFloat` is drawn from [0, 1), so a chance of 0.25 passes for draws below 0.25 and a
        // chance of 0 never passes.
        return product.chance() >= 1 || random.nextFloat() < product.chance();
    }

    /// Best-effort insertion of a bonus product into a live transaction.
    ///
    /// @param group item destination
    /// @param product bonus product
    /// @param random execution random
    /// @param tx rollback owner
    static void bonus(ItemGroup group, MachineProduct.ItemProduct product, RandomSource random, MachineTx tx) {
        // The amount actually inserted is ignored, so a bonus that fits only partly, or not at
        // all, still lets production go on.
        if (roll(product, random) && group != null) group.insert(product.stack(), tx);
    }

    private static MatchResult checkInputs(String name, SlotGroup group, List<MachineIngredient> inputs, int time,
                                           Map<String, long[]> planned) {
        // Snapshot of the amount each slot offers; the claims hand these out across ingredients in
        // list order.
        var before = available(group);
        var claims = new InputClaims(before);
        for (int index = 0; index < inputs.size(); index++) {
            var count = claim(claims, group, inputs.get(index), time);
            if (count < 0) return new MatchResult(MatchResult.Reason.WRONG_KIND, name, index);
            // A positive return is the shortfall left after every matching slot was claimed.
            if (count > 0) return new MatchResult(MatchResult.Reason.MISSING_INPUT, name, index);
        }
        var spent = new long[before.length];
        for (int index = 0; index < before.length; index++) {
            // Ghost item groups report nothing spent, so no planned consumption is passed on to
            // their outputs.
            spent[index] = group instanceof ItemGroup items && items.ghost() ? 0 : consumed(claims, inputs, index);
        }
        planned.put(name, spent);
        return MatchResult.OK;
    }

    /**
     * Reserving item products pile up in one list, and each `fits` call checks the whole list so
     * far, so the product reported is the first one that overflows. Fluid products are always
     * checked; mismatched product and group kinds give WRONG_KIND.
     */
    private static MatchResult checkOutputs(String name, SlotGroup group, List<MachineProduct> outputs, long[] consumed) {
        var items = new ArrayList<ItemStack>();
        var fluids = new ArrayList<FluidAmount>();
        for (int index = 0; index < outputs.size(); index++) {
            boolean roomAvailable;
            if (outputs.get(index) instanceof MachineProduct.ItemProduct product && group instanceof ItemGroup target) {
                // Non-reserving item products are rolled bonuses and claim no room.
                if (!product.reservesOutput()) continue;
                items.add(product.stack());
                roomAvailable = consumed == null ? target.fits(items) : target.fits(items, consumed);
            } else if (outputs.get(index) instanceof MachineProduct.FluidProduct product && group instanceof FluidGroup target) {
                fluids.add(product.fluid());
                roomAvailable = consumed == null ? target.fits(fluids) : target.fits(fluids, consumed);
            } else {
                return new MatchResult(MatchResult.Reason.WRONG_KIND, name, index);
            }
            if (!roomAvailable) return new MatchResult(MatchResult.Reason.NO_ROOM, name, index);
        }
        return MatchResult.OK;
    }

    /**
     * Per-slot amounts as reported by the group: one entry per item slot or fluid tank, or a
     * single entry with the stored energy. Any other group kind throws.
     */
    static long[] available(SlotGroup group) {
        return switch (group) {
            case ItemGroup items -> {
                var result = new long[items.size()];
                for (int slot = 0; slot < result.length; slot++) result[slot] = items.free(slot);
                yield result;
            }
            case FluidGroup fluids -> {
                var result = new long[fluids.tanks()];
                for (int tank = 0; tank < result.length; tank++) result[tank] = fluids.free(tank);
                yield result;
            }
            case EnergyGroup energy -> new long[]{energy.stored()};
            default -> throw new MatchException(null, null);
        };
    }

    /**
     * Returns -1 when the ingredient kind does not match the group kind. Energy is claimed per
     * tick and rounded up, e.g. 100 over 3 ticks claims 34 from the one energy entry; items test
     * each slot's peeked stack, and fluids test whether the tank's fluid is in the allowed set.
     */
    static long claim(InputClaims claims, SlotGroup group, MachineIngredient input, int time) {
        return switch (input) {
            case MachineIngredient.ItemPart part when group instanceof ItemGroup items
                -> claims.claim(part.count(), slot -> part.items().test(items.peek(slot)));
            case MachineIngredient.FluidPart part when group instanceof FluidGroup fluids
                ->
                claims.claim(part.millibuckets(), tank -> part.fluids().contains(fluids.peek(tank).fluid()));
            case MachineIngredient.EnergyPart part when group instanceof EnergyGroup
                -> claims.claim(Math.ceilDiv(part.amount(), time), value -> true);
            default -> -1;
        };
    }

    /**
     * Energy groups are only checked to hold nothing but energy parts; nothing is drawn from them
     * here.
     */
    private static boolean take(SlotGroup group, List<MachineIngredient> inputs, MachineTx tx) {
        if (group instanceof EnergyGroup) {
            return inputs.stream().allMatch(MachineIngredient.EnergyPart.class::isInstance);
        }
        var before = available(group);
        var claims = new InputClaims(before);
        // Time 1 has no effect for item and fluid parts; any shortfall or mismatch aborts before
        // anything is extracted.
        for (var input : inputs) if (claim(claims, group, input, 1) != 0) return false;
        // Ghost item groups match but never lose items.
        if (group instanceof ItemGroup items && items.ghost()) return true;
        for (int index = 0; index < before.length; index++) {
            int amount = (int) consumed(claims, inputs, index);
            if (amount == 0) continue;
            int moved = switch (group) {
                case ItemGroup items -> items.extract(index, amount, tx);
                case FluidGroup fluids -> fluids.extract(index, amount, tx);
                case EnergyGroup energy -> 0;
                default -> throw new MatchException(null, null);
            };
            // Extracting less than planned makes the whole consume fail, so its transaction is
            // never committed.
            if (moved != amount) return false;
        }
        return true;
    }

    /**
     * Only ingredients flagged as consumed count; others still take part in the claim but leave
     * the slot's amount untouched.
     */
    static long consumed(InputClaims claims, List<MachineIngredient> inputs, int slot) {
        long result = 0;
        for (int index = 0; index < inputs.size(); index++) {
            if (inputs.get(index).consumed()) result += claims.claimed(index, slot);
        }
        return result;
    }

    /**
     * Succeeds only when the full stack count or fluid amount went in; a product kind that does
     * not match the group kind fails.
     */
    private static boolean put(SlotGroup group, MachineProduct output, MachineTx tx) {
        return switch (output) {
            case MachineProduct.ItemProduct product when group instanceof ItemGroup target -> {
                var stack = product.stack();
                yield target.insert(stack, tx) == stack.getCount();
            }
            case MachineProduct.FluidProduct product when group instanceof FluidGroup target
                -> target.insert(product.fluid(), tx) == product.fluid().amount();
            default -> false;
        };
    }
}
