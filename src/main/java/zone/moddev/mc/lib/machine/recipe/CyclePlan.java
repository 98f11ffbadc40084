/*
 * Builds, stores and carries out one machine recipe cycle. The static of method matches the
 * recipe's inputs against the inventory's groups through InputClaims and RecipeMatcher. It then
 * asks each output group where reserving products go, and freezes the result as immutable takes
 * and placements that the codecs can save and load. The instance methods work from that data
 * alone: plans() merges takes and placements into one plan per slot or tank, which reserve,
 * restore and release apply. finish checks the whole cycle with canFinish before it consumes
 * inputs and inserts rolled products inside a transaction.
 */
package zone.moddev.mc.lib.machine.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.machine.ingredient.FluidAmount;
import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.inventory.EnergyGroup;
import zone.moddev.mc.lib.machine.inventory.FluidGroup;
import zone.moddev.mc.lib.machine.inventory.ItemGroup;
import zone.moddev.mc.lib.machine.inventory.MachineInventory;
import zone.moddev.mc.lib.machine.inventory.MachineTx;
import zone.moddev.mc.lib.machine.inventory.SlotGroup;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;
import zone.moddev.mc.lib.machine.inventory.TankPlan;

/**
 * The committed description of one cycle: which slot or tank each ingredient comes from,
 * how much of it is retained, and where each product lands. Addressed by group key and
 * slot or tank index.
 */
public record CyclePlan(
        ResourceLocation recipe,
        int time,
        List<ItemTake> items,
        List<FluidTake> fluids,
        List<Placed> products,
        Map<String, Long> energy) {

    /**
     * An amount taken from one item slot; {@code retained} of it stays in the slot when the
     * cycle finishes.
     */
    public record ItemTake(String group, int slot, ItemStack stack, int retained) {

        /** Nothing retained: every item is consumed. */
        public ItemTake(String group, int slot, ItemStack stack) {
            this(group, slot, stack, 0);
        }

        /**
         * Retained is optional in saved data and loads as 0; a negative slot or retained value
         * fails decoding.
         */
        static final Codec<ItemTake> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("group").forGetter(ItemTake::group),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("slot").forGetter(ItemTake::slot),
                ItemStack.CODEC.fieldOf("stack").forGetter(ItemTake::stack),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("retained", 0).forGetter(ItemTake::retained))
                .apply(i, ItemTake::new));

        /**
         * The stack is copied on the way in and again in the accessor, so neither the caller's
         * stack nor changes made through stack() alter the stored take.
         */
        public ItemTake {
            stack = stack.copy();
        }

        @Override
        public ItemStack stack() {
            return stack.copy();
        }
    }

    /** As {@link ItemTake}, for one tank. */
    public record FluidTake(String group, int tank, FluidAmount fluid, int retained) {

        /**
         * Shorthand with nothing of the fluid retained, so finish drains the whole amount.
         */
        public FluidTake(String group, int tank, FluidAmount fluid) {
            this(group, tank, fluid, 0);
        }

        /**
         * Mirrors the ItemTake codec, with the tank index in place of the slot.
         */
        static final Codec<FluidTake> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("group").forGetter(FluidTake::group),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("tank").forGetter(FluidTake::tank),
                FluidAmount.CODEC.fieldOf("fluid").forGetter(FluidTake::fluid),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("retained", 0).forGetter(FluidTake::retained))
                .apply(i, FluidTake::new));
    }

    /** An output value laid on one or several slots. */
    public record Placed(String group, MachineProduct product, List<At> at) {

        /**
         * The at list is saved as given; on load the constructor below empties it again for
         * products that do not reserve output.
         */
        static final Codec<Placed> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("group").forGetter(Placed::group),
                MachineProduct.CODEC.fieldOf("product").forGetter(Placed::product),
                At.CODEC.listOf().fieldOf("at").forGetter(Placed::at))
                .apply(i, Placed::new));

        /**
         * Products that do not reserve output never carry placements, so plans, canFinish and
         * finish see no spots for them; the list is also made unmodifiable.
         */
        public Placed {
            at = product.reservesOutput() ? List.copyOf(at) : List.of();
        }
    }

    /**
     * One placement of amount units on slot or tank index of the enclosing Placed's group; the
     * codec rejects amounts below 1, and of only builds positive ones.
     */
    public record At(int index, int amount) {

        static final Codec<At> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("index").forGetter(At::index),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("amount").forGetter(At::amount))
                .apply(i, At::new));
    }

    /**
     * Time must be at least 1; the take, product and energy fields may be absent and then load as
     * empty.
     */
    public static final Codec<CyclePlan> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("recipe").forGetter(CyclePlan::recipe),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("time").forGetter(CyclePlan::time),
            ItemTake.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(CyclePlan::items),
            FluidTake.CODEC.listOf().optionalFieldOf("fluids", List.of()).forGetter(CyclePlan::fluids),
            Placed.CODEC.listOf().optionalFieldOf("products", List.of()).forGetter(CyclePlan::products),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("energy", Map.of())
                    .forGetter(CyclePlan::energy))
            .apply(i, CyclePlan::new));

    /**
     * Copies into unmodifiable collections, so a stored plan cannot change after it is built and
     * plans() derives the same result on every call.
     */
    public CyclePlan {
        items = List.copyOf(items);
        fluids = List.copyOf(fluids);
        products = List.copyOf(products);
        energy = Map.copyOf(energy);
    }

    /**
     * Keys plans by group key and index, so index 0 of two different groups are separate spots.
     */
    private record Spot(String group, int index) {
    }

    /** The item and tank plans per slot, merged over all takes and placements. */
    private record Plans(Map<Spot, SlotPlan> items, Map<Spot, TankPlan> tanks) {
    }

    /** Plans one cycle of the recipe against the inventory, or empty if it does not fit. */
    public static Optional<CyclePlan> of(ResourceLocation recipe, MachineRecipe machineRecipe, MachineInventory inventory) {
        // Not resuming, so ghost item groups are matched like any other group.
        return of(recipe, machineRecipe, inventory, false);
    }

    /**
     * Plans one cycle of the recipe against the inventory, or empty if it does not fit.
     * When resuming, ghost item groups are skipped as long as only item parts target them.
     */
    public static Optional<CyclePlan> of(ResourceLocation recipe, MachineRecipe machineRecipe, MachineInventory inventory, boolean resuming) {
        var items = new ArrayList<ItemTake>();
        var fluids = new ArrayList<FluidTake>();
        var energy = new LinkedHashMap<String, Long>();
        // Per input group, how much of each slot or tank the inputs consume; output placement for
        // the same group reads it.
        var consumed = new HashMap<String, long[]>();
        for (var entry : machineRecipe.inputs().entrySet()) {
            var groupKey = entry.getKey();
            var group = inventory.group(groupKey).orElse(null);

            // A recipe naming a group the inventory lacks cannot run at all.
            if (group == null)
                return Optional.empty();
            else if (resuming && group instanceof ItemGroup item && item.ghost()) {
                // When resuming, a ghost item group is not matched; any part there that is not an
                // item part fails the plan instead of being skipped.
                if (!entry.getValue().stream().allMatch(MachineIngredient.ItemPart.class::isInstance))
                    return Optional.empty();
                continue;
            }
            else if (group instanceof EnergyGroup) {
                // Energy groups only record the total the recipe needs.
                long needed = 0;
                // Every part must be an energy part; e.g. parts of 100 and 50 record 150 for the
                // group, and any other part kind fails the plan.
                for (var part : entry.getValue()) {
                    if (part instanceof MachineIngredient.EnergyPart energy_part) {
                        needed += energy_part.amount();
                        continue;
                    }
                    return Optional.empty();
                }
                energy.put(groupKey, needed);
                continue;
            }
            // Each group gets its own InputClaims, so parts compete only for slots of that group;
            // parts are claimed in list order, and a later part may shift earlier claims to other
            // slots.
            var available = RecipeMatcher.available(group);
            var claims = new InputClaims(available);
            for (var part : entry.getValue()) {
                // Any shortfall for a single part fails the whole plan; no partial cycle is built.
                long unmet = RecipeMatcher.claim(claims, group, part, machineRecipe.time());
                if (unmet != 0)
                    return Optional.empty();
            }
            // Ghost slots only have to match; nothing is taken from them.
            if (group instanceof ItemGroup slots && slots.ghost()) continue;
            // Sized to the whole group, since placement reads it by slot or tank index.
            var claimed = new long[available.length];

            for (int index = 0; index < available.length; index++) {
                // Consumed is what the slot loses; the claimed total minus that is retained. E.g.
                // 3 claimed with 1 consumed gives a take of 3 with retained 2, so finish extracts
                // 1 and leaves 2.
                claimed[index] = RecipeMatcher.consumed(claims, entry.getValue(), index);
                // Narrowed to int, as stack counts and take amounts are ints.
                int total = (int) claims.claimed(index);
                int retained = total - (int) claimed[index];
                // Slots with no claim get no take, though their consumed entry was already filled
                // above.
                if (total == 0) continue;
                if (group instanceof ItemGroup slots) {
                    // The take copies the slot's current stack at the claimed count, so it carries
                    // the components that restore, canFinish and finish later compare.
                    items.add(new ItemTake(groupKey, index, slots.peek(index).copyWithCount(total), retained));
                }
                else if (group instanceof FluidGroup tanks) {
                    fluids.add(new FluidTake(groupKey, index, tanks.peek(index).withAmount(total), retained));
                }
            }
            consumed.put(groupKey, claimed);
        }
        var outputs = new ArrayList<Placed>();
        for (var entry : machineRecipe.outputs().entrySet()) {
            var groupKey = entry.getKey();
            var group = inventory.group(groupKey).orElse(null);
            if (group == null) {
                return Optional.empty();
            }

            var products = entry.getValue();
            // Placement is told what the inputs consume from this group.
            var ours = products.stream().filter(MachineProduct::reservesOutput).toList();
            // A group no input consumed from passes zeros of its slot or tank count. The result
            // has one row per entry of ours, in the same order; null fails the plan.
            var placements = ours.isEmpty() ? new int[0][] : place(group, ours, consumed.getOrDefault(groupKey, new long[size(group)]));
            if (placements == null) {
                return Optional.empty();
            }

            var placed = 0;
            // Walks all products in recipe order, while placed counts only reserving ones, so each
            // row lines up with its entry in ours.
            for (var product : products) {
                if (!product.reservesOutput()) {
                    // Only item groups take products without a reserved place.
                    if (!(group instanceof ItemGroup)) {
                        return Optional.empty();
                    }
                    outputs.add(new Placed(groupKey, product, List.of()));
                    continue;
                }

                var row = placements[placed++];
                var at = new ArrayList<At>();
                for (int index = 0; index < row.length; index++) {
                    // A row is indexed by slot or tank; entries of zero or less mean no placement
                    // there, so At only ever holds positive amounts.
                    if (row[index] <= 0) continue;
                    at.add(new At(index, row[index]));
                }
                outputs.add(new Placed(groupKey, product, at));
            }
        }
        return Optional.of(new CyclePlan(recipe, machineRecipe.time(), items, fluids, outputs, energy));
    }

    /** Reserves every planned slot and tank in one transaction: either all or nothing. */
    public boolean reserve(MachineInventory inventory) {
        // Rebuilt from the record on each call; null means a retained amount is out of range or
        // plans on a shared spot do not merge.
        var plans = plans();
        if (plans == null)
            return false;
        // Item spots are reserved before tanks; an early return skips commit, so nothing reserved
        // earlier in this transaction is committed.
        try (var tx = inventory.begin()) {
            for (var entry : plans.items.entrySet()) {
                var spot = entry.getKey();
                var group = items(inventory, spot.group);
                if (group == null || !group.reserve(spot.index, entry.getValue(), tx)) {
                    return false;
                }
            }
            for (var entry : plans.tanks.entrySet()) {
                var spot = entry.getKey();
                var group = fluids(inventory, spot.group);
                if (group == null || !group.reserve(spot.index, entry.getValue(), tx)) {
                    return false;
                }
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Puts the plan's reservations back, if every slot and tank has the room and still
     * holds what the plan takes from it.
     */
    public boolean restore(MachineInventory inventory) {
        // All room is checked first and all contents second, so the transaction only starts once
        // every spot has passed.
        var plans = plans();
        if (plans == null) return false;
        for (var entry : plans.items.entrySet()) {
            var spot = entry.getKey();
            var group = items(inventory, spot.group);
            // Free room at the spot must cover the take amount of the merged plan there.
            if (group == null || group.free(spot.index) < entry.getValue().take()) {
                return false;
            }
        }
        for (var entry : plans.tanks.entrySet()) {
            var spot = entry.getKey();
            var group = fluids(inventory, spot.group);
            if (group == null || group.free(spot.index) < entry.getValue().take()) {
                return false;
            }
        }
        // Each take must still find the same item with the same components in its slot; counts are
        // not compared here.
        for (var take : items) {
            var group = items(inventory, take.group);
            if (group == null || !ItemStack.isSameItemSameComponents(group.peek(take.slot), take.stack)) {
                return false;
            }
        }
        for (var take : fluids) {
            var group = fluids(inventory, take.group);
            if (group == null || !group.peek(take.tank).sameFluid(take.fluid)) {
                return false;
            }
        }
        // Lookups are not null-checked here because the room checks above already found a group
        // for every planned spot.
        try (var tx = inventory.begin()) {
            for (var entry : plans.items.entrySet()) {
                var spot = entry.getKey();
                if (!items(inventory, spot.group).restore(spot.index, entry.getValue(), tx)) return false;
            }
            for (var entry : plans.tanks.entrySet()) {
                var spot = entry.getKey();
                if (!fluids(inventory, spot.group).restore(spot.index, entry.getValue(), tx)) return false;
            }
            tx.commit();
            return true;
        }
    }

    /** Frees the reservations on the planned slots and tanks. */
    public void release(MachineInventory inventory) {
        // Opens and commits its own transaction; the private overload does the work.
        try (var tx = inventory.begin()) {
            release(inventory, tx);
            tx.commit();
        }
    }

    /**
     * Consumes the inputs and inserts the products that roll, in one transaction; nothing
     * is committed if any step fails.
     */
    public boolean finish(MachineInventory inventory, RandomSource random) {
        try (var tx = inventory.begin()) {
            if (!finish(inventory, random, tx)) return false;
            tx.commit();
            return true;
        }
    }

    /** As {@link #finish(MachineInventory, RandomSource)}, inside the caller's transaction. */
    public boolean finish(MachineInventory inventory, RandomSource random, MachineTx tx) {
        // A plan whose data cannot be merged leaves the inventory untouched.
        if (plans() == null) return false;
        var hits = new ArrayList<Placed>();
        // Each reserving product is rolled once, before any check; products without a reserved
        // place go through bonus at the end.
        for (var product : products) {
            if (product.product.reservesOutput() && RecipeMatcher.roll(product.product, random)) hits.add(product);
        }
        // The whole cycle is checked against current contents before any change, so a failed check
        // returns with tx unchanged.
        if (!canFinish(inventory, hits)) return false;
        // Reservations are dropped inside tx, ahead of the extraction and insertion done in the
        // same transaction.
        release(inventory, tx);
        for (var take : items) {
            var group = items(inventory, take.group);
            if (group == null) return false;
            var held = group.peek(take.slot);
            int required = take.stack.getCount();
            // Each take is checked again against its slot before extracting required minus
            // retained.
            if (!ItemStack.isSameItemSameComponents(held, take.stack)
                    || held.getCount() < required) {
                return false;
            }
            // E.g. a take of 3 with retained 2 removes 1; the group must report exactly that
            // amount removed.
            int removed = required - take.retained;
            if (removed > 0 && group.extract(take.slot, removed, tx) != removed) return false;
        }
        for (var take : fluids) {
            var group = fluids(inventory, take.group);
            if (group == null) return false;
            var held = group.peek(take.tank);
            // Same rule for tanks: same fluid, enough amount, and an extract of exactly amount
            // minus retained.
            if (!held.sameFluid(take.fluid)
                    || held.amount() < take.fluid.amount()) {
                return false;
            }
            int removed = take.fluid.amount() - take.retained;
            if (removed > 0 && group.extract(take.tank, removed, tx) != removed) return false;
        }
        // Rolled products go to every planned spot; each insert must accept its full amount.
        for (var product : hits) {
            for (var at : product.at) {
                if (!insert(inventory, product, at, tx)) return false;
            }
        }
        // Non-reserving item products have no spot and are handed to RecipeMatcher.bonus; its
        // outcome does not change the return value.
        for (var placed : products) {
            if (!placed.product.reservesOutput()
                    && placed.product instanceof MachineProduct.ItemProduct item) {
                RecipeMatcher.bonus(items(inventory, placed.group), item, random, tx);
            }
        }
        return true;
    }

    /**
     * Simulates the cycle per spot without changing the inventory. Input takes on one spot are
     * summed, so several takes from a slot must fit its count together, and leftover tracks what
     * the slot keeps. E.g. a slot of 5 with takes of 2 (retained 0) and 2 (retained 1) needs 4 and
     * leaves 5 - 2 + 0 - 2 + 1 = 2. Outputs are then checked against that leftover, or against
     * current contents where nothing is taken.
     */
    private boolean canFinish(
            MachineInventory inventory,
            List<Placed> hits) {
        var leftover = new HashMap<Spot, Integer>();
        var required = new HashMap<Spot, Integer>();
        for (var take : items) {
            var group = items(inventory, take.group);
            if (group == null) return false;
            var held = group.peek(take.slot);
            var spot = new Spot(take.group, take.slot);
            int amount = required.merge(spot, take.stack.getCount(), Integer::sum);
            int left = leftover.getOrDefault(spot, held.getCount())
                    - take.stack.getCount() + take.retained;
            if (!ItemStack.isSameItemSameComponents(held, take.stack) ||
                    held.getCount() < amount) {
                return false;
            }
            leftover.put(spot, left);
        }
        for (var take : fluids) {
            var group = fluids(inventory, take.group);
            if (group == null) return false;
            var held = group.peek(take.tank);
            var spot = new Spot(take.group, take.tank);
            int amount = required.merge(spot, take.fluid.amount(), Integer::sum);
            int left = leftover.getOrDefault(spot, held.amount())
                    - take.fluid.amount() + take.retained;
            if (!held.sameFluid(take.fluid) || held.amount() < amount) return false;
            leftover.put(spot, left);
        }

        // Output amounts add up per spot across products, so two products on one slot are checked
        // as their sum.
        var outputAdded = new HashMap<Spot, Integer>();
        for (var product : hits) {
            for (var at : product.at) {
                var spot = new Spot(product.group, at.index);
                int amount = outputAdded.merge(spot, at.amount, Integer::sum);
                switch (product.product) {
                    case MachineProduct.ItemProduct item -> {
                        var group = items(inventory, product.group);
                        if (group == null) return false;
                        var held = group.peek(at.index);
                        // A slot left empty accepts any item; otherwise the item must match, and
                        // base plus all output so far must fit one stack. E.g. 60 left plus 4 of a
                        // 64-stack item passes, plus 5 fails.
                        int base = leftover.getOrDefault(spot, held.getCount());
                        var stack = item.stack();
                        if (base > 0 && !ItemStack.isSameItemSameComponents(held, stack)) {
                            return false;
                        }
                        if (base + amount > stack.getMaxStackSize()) return false;
                    }
                    case MachineProduct.FluidProduct fluid -> {
                        var group = fluids(inventory, product.group);
                        if (group == null) return false;
                        var held = group.peek(at.index);
                        int base = leftover.getOrDefault(spot, held.amount());
                        // A tank that will still hold fluid must hold the same fluid as the
                        // product.
                        if (base > 0 && !held.sameFluid(fluid.fluid())) return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Inserts a copy at the planned amount; anything less than the full amount counts as failure.
     */
    private boolean insert(
            MachineInventory inventory,
            Placed product,
            At at,
            MachineTx tx) {
        return switch (product.product) {
            case MachineProduct.ItemProduct item -> {
                var group = items(inventory, product.group);
                yield group != null && group.insert(at.index, item.stack().copyWithCount(at.amount), tx) == at.amount;
            }
            case MachineProduct.FluidProduct fluid -> {
                var group = fluids(inventory, product.group);
                yield group != null && group.insert(at.index, fluid.fluid().withAmount(at.amount), tx) == at.amount;
            }
        };
    }

    /**
     * Groups that are missing or of another kind are skipped, so release does what it can and
     * reports nothing.
     */
    private void release(MachineInventory inventory, MachineTx tx) {
        var plans = plans();
        if (plans == null) return;
        plans.items.forEach((spot, value) -> {
            var group = items(inventory, spot.group);
            if (group != null) group.release(spot.index, value, tx);
        });
        plans.tanks.forEach((spot, value) -> {
            var group = fluids(inventory, spot.group);
            if (group != null) group.release(spot.index, value, tx);
        });
    }

    /**
     * Merges all takes and placements into one plan per spot, keeping first-seen order, so reserve
     * walks item takes, then product spots. A take becomes a plan of its full count paired with
     * the item or fluid at the retained amount; a placement takes 0 and carries its output. Two
     * entries on one spot are combined with plus, and any failed merge, or a retained amount
     * outside 0 to the count, makes the whole result null.
     */
    @Nullable
    private Plans plans() {
        var items = new LinkedHashMap<Spot, SlotPlan>();
        var fluids = new LinkedHashMap<Spot, TankPlan>();
        for (var take : this.items) {
            if (take.retained < 0 || take.retained > take.stack.getCount()) return null;
            var plan = new SlotPlan(take.stack.getCount(), take.stack.copyWithCount(take.retained));
            if (!add(items, new Spot(take.group, take.slot), plan)) return null;
        }
        for (var take : this.fluids) {
            if (take.retained < 0 || take.retained > take.fluid.amount()) return null;
            var plan = new TankPlan(take.fluid.amount(), take.fluid.withAmount(take.retained));
            if (!add(fluids, new Spot(take.group, take.tank), plan)) return null;
        }
        for (var product : products) {
            for (var at : product.at) {
                var spot = new Spot(product.group, at.index);
                boolean added = switch (product.product) {
                    case MachineProduct.ItemProduct item -> add(items, spot,
                            new SlotPlan(0, item.stack().copyWithCount(at.amount)));
                    case MachineProduct.FluidProduct fluid -> add(fluids, spot,
                            new TankPlan(0, fluid.fluid().withAmount(at.amount)));
                };
                if (!added) return null;
            }
        }
        return new Plans(items, fluids);
    }

    /**
     * Combines with any plan already on the spot; when plus gives null the two cannot share it,
     * and the map stays as it was.
     */
    private static boolean add(Map<Spot, SlotPlan> plans, Spot spot, SlotPlan plan) {
        var total = plans.containsKey(spot) ? plans.get(spot).plus(plan) : plan;
        if (total == null) return false;
        plans.put(spot, total);
        return true;
    }

    /**
     * Tank counterpart of the item overload above.
     */
    private static boolean add(Map<Spot, TankPlan> plans, Spot spot, TankPlan plan) {
        var total = plans.containsKey(spot) ? plans.get(spot).plus(plan) : plan;
        if (total == null) return false;
        plans.put(spot, total);
        return true;
    }

    /**
     * Returns null, failing the plan, when a product is of the other kind or the group is an
     * energy group; otherwise the group's own place decides the rows.
     */
    @Nullable
    private static int[][] place(SlotGroup group, List<MachineProduct> outputs, long[] consumed) {
        // Every product must be of the group's kind.
        if (group instanceof ItemGroup slots) {
            var products = new ArrayList<ItemStack>();
            for (var product : outputs) {
                if (product instanceof MachineProduct.ItemProduct item) {
                    products.add(item.stack());
                }
                else {
                    return null;
                }
            }
            return slots.place(products, consumed);
        }
        if (group instanceof FluidGroup tanks) {
            var products = new ArrayList<FluidAmount>();
            for (var product : outputs) {
                if (product instanceof MachineProduct.FluidProduct fluid) {
                    products.add(fluid.fluid());
                }
                else {
                    return null;
                }
            }
            return tanks.place(products, consumed);
        }
        return null;
    }

    /**
     * Gives the length of the zero consumed array for output groups no input used; energy groups
     * have no slots.
     */
    private static int size(SlotGroup group) {
        return switch (group) {
            case ItemGroup slots -> slots.size();
            case FluidGroup tanks -> tanks.tanks();
            case EnergyGroup ignored -> 0;
        };
    }

    /**
     * Null both when the key is absent and when it names another kind of group, so callers treat
     * the two cases alike.
     */
    @Nullable
    private static ItemGroup items(MachineInventory inventory, String key) {
        return inventory.group(key).orElse(null) instanceof ItemGroup group ? group : null;
    }

    @Nullable
    private static FluidGroup fluids(MachineInventory inventory, String key) {
        return inventory.group(key).orElse(null) instanceof FluidGroup group ? group : null;
    }
}
