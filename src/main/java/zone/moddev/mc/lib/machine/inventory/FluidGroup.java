package zone.moddev.mc.lib.machine.inventory;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.machine.ingredient.FluidAmount;

/**
 * Fixed tanks with the same placement negotiation as item groups.
 */
public non-sealed interface FluidGroup extends SlotGroup {
    int tanks();

    FluidAmount peek(int index);

    int free(int index);

    int extract(int index, int maximum, MachineTx tx);

    /**
     * @return units actually accepted
     */
    int insert(FluidAmount amount, MachineTx tx);

    /**
     * Insert into the given tank.
     *
     * @return units actually accepted
     */
    int insert(int index, FluidAmount amount, MachineTx tx);

    // Adds the plan to one tank's pending state within the transaction. False means it was
    // refused.
    boolean reserve(int index, TankPlan plan, MachineTx tx);

    /**
     * Invert a previously reserved plan - see {@link ItemGroup#restore}.
     */
    boolean restore(int index, TankPlan plan, MachineTx tx);

    void release(int index, TankPlan plan, MachineTx tx);

    default boolean fits(final List<FluidAmount> fluids) {
        // A zeroed claims array with one entry per tank, so only the tanks' current contents are
        // considered.
        return fits(fluids, new long[tanks()]);
    }

    default boolean fits(final List<FluidAmount> fluids, final long[] claimed) {
        // Fits exactly when place finds a placement.
        return place(fluids, claimed) != null;
    }

    // Returns null when the fluids cannot all be placed. claimed holds one entry per tank.
    @Nullable int[][] place(List<FluidAmount> fluids, long[] claimed);
}
