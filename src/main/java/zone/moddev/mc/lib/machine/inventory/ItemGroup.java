package zone.moddev.mc.lib.machine.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The slots of one item resource. Operations take a slot index.
 */
public non-sealed interface ItemGroup extends SlotGroup {
    /**
     * Whether this group is displayed configuration (ghost filter slots) rather than storage.
     */
    default boolean ghost() {
        return false;
    }

    int size();

    ItemStack peek(int slot);

    // Room in the slot. The units depend on the implementation.
    int free(int slot);

    /**
     * @return units actually removed
     */
    int extract(int slot, int maximum, MachineTx tx);

    /**
     * @return units actually accepted
     */
    int insert(ItemStack stack, MachineTx tx);

    /**
     * Insert into the given slot.
     *
     * @return units actually accepted
     */
    int insert(int slot, ItemStack stack, MachineTx tx);

    // Adds the plan to the slot's pending state within the transaction. False means it was
    // refused.
    boolean reserve(int slot, SlotPlan plan, MachineTx tx);

    /**
     * Invert a previously reserved plan.
     */
    boolean restore(int slot, SlotPlan plan, MachineTx tx);

    // Gives back a previously reserved plan within the transaction.
    void release(int slot, SlotPlan plan, MachineTx tx);

    default boolean fits(final List<ItemStack> stacks) {
        // A zeroed claims array of size() entries, so only current contents count.
        return fits(stacks, new long[size()]);
    }

    default boolean fits(final List<ItemStack> stacks, final long[] claimed) {
        // Fits exactly when place finds a placement.
        return place(stacks, claimed) != null;
    }

    /**
     * Finds a placement for every stack against the current plus claimed state.
     *
     * @return the placement, [stack][slot] units put; or null
     */
    @Nullable int[][] place(List<ItemStack> stacks, long[] claimed);
}
