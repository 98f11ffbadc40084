package zone.moddev.mc.lib.machine.inventory;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * One slot's pending state: a count to take from the resident stack plus a stack to add. Reservations stack upon
 * this one value ([#plus]); releases invert them ([#minus]); immutable.
 */
public record SlotPlan(int take, ItemStack add) {
    /**
     * The resting state: nothing taken, nothing added.
     */
    public static final SlotPlan NONE = new SlotPlan(0, ItemStack.EMPTY);

    public SlotPlan {
        if (take < 0) throw new IllegalArgumentException("Take is negative: " + take);
        // Copied so the caller's stack can't change the plan later.
        add = add.copy();
    }

    @Override
    public ItemStack add() {
        // Hands out a copy so the plan stays immutable.
        return add.copy();
    }

    public boolean isNone() {
        return take == 0 && add.isEmpty();
    }

    public int free(final ItemStack baseline) {
        // For example, a baseline of 10 with take 3 leaves 7. Taking more than the baseline leaves
        // 0.
        return Math.max(0, baseline.getCount() - take);
    }

    /// The slot's contents once this plan is applied to the baseline.
    public ItemStack endState(final ItemStack baseline) {
        // For example, a baseline of 10 stone with take 3 and add 5 stone gives 12 stone.
        final var end = baseline.copy();
        end.setCount(free(baseline));
        if (add.isEmpty()) return end;
        // When everything is taken or the slot was empty, the added stack becomes the contents.
        if (end.isEmpty()) return add.copy();
        if (!ItemStack.isSameItemSameComponents(end, add))
            return end; // Incompatible, extract is all you get.
        end.grow(add.getCount());
        return end;
    }

    /// Whether this plan can apply to the slot: the take can't exceed the baseline, leftovers must match the
    /// added item, and leftovers plus the add must fit the limit.
    public boolean legal(final ItemStack baseline, final int limit) {
        if (take > baseline.getCount()) return false;
        final int free = free(baseline);
        if (add.isEmpty()) return true;
        // If nothing is left over, any item may be added.
        if (free > 0 && !ItemStack.isSameItemSameComponents(baseline, add)) return false;
        // For example, 7 left plus 5 added is 12, which must not exceed the smaller of the limit
        // and the item's stack size.
        return free + add.getCount() <= Math.min(limit, add.getMaxStackSize());
    }

    /**
     * Whether the item may be inserted into a slot holding the baseline under this plan: it must match both the
     * baseline and the planned end state, where those are non-empty.
     */
    public boolean accepts(final ItemStack baseline, final ItemStack item) {
        if (item.isEmpty()) return false;
        if (!baseline.isEmpty() && !ItemStack.isSameItemSameComponents(baseline, item)) return false;
        final var end = endState(baseline);
        return end.isEmpty() || ItemStack.isSameItemSameComponents(end, item);
    }

    /**
     * Max units of the incoming item this plan admits for its slot.
     */
    public int room(final ItemStack baseline, final ItemStack item, final int limit) {
        if (!accepts(baseline, item)) return 0;
        final int effective = Math.min(limit, item.getMaxStackSize());
        // For example, limit 64 and max stack 16 give an effective 16. With a baseline of 10 and
        // an end state of 12, room is min(4, 6) = 4.
        return Math.max(0, Math.min(effective - endState(baseline).getCount(), effective - baseline.getCount()));
    }

    /**
     * Stacks another plan on this one: takes add up and same-keyed adds join.
     *
     * @return the combined plan, or null when the added items differ
     */
    public @Nullable SlotPlan plus(final SlotPlan other) {
        // ReservationPlans treats this null as a refused reserve or restore.
        if (!add.isEmpty() && !other.add.isEmpty() && !ItemStack.isSameItemSameComponents(add, other.add))
            return null;
        // Takes the item of whichever add is non-empty and sums the counts.
        final var sum = add.isEmpty() ? other.add.copy() : add.copy();
        sum.setCount(add.getCount() + other.add.getCount());
        return new SlotPlan(take + other.take, sum);
    }

    /// Inverse of [#plus]: the state after giving back the other plan's reservations.
    public SlotPlan minus(final SlotPlan other) {
        final var remainder = add.copy();
        // Floored at zero, so over-releasing only empties the plan. The add keeps its item.
        remainder.setCount(Math.max(0, add.getCount() - other.add.getCount()));
        return new SlotPlan(Math.max(0, take - other.take), remainder);
    }

    /**
     * Exact equality of take and added stack.
     */
    public boolean sameAs(final SlotPlan other) {
        // ItemStack.matches also compares counts.
        return take == other.take && ItemStack.matches(add, other.add);
    }
}
