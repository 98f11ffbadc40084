/*
 * Stores one sample stack per slot, always with count 1. It bumps a revision only when a sample
 * really changes, so MachineInventory.unchanged notices edits. save writes each slot under its
 * index as a string key, using an empty tag for empty slots, and load reads the slots back through
 * set. Every transfer and reservation method is a no-op that returns zero or false, and place
 * succeeds only for an empty request.
 */
package zone.moddev.mc.lib.machine.inventory;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Ghost sample slots: a group that displays what belongs in positions without ever holding any. Samples are
 * templated (count normalized to 1); they are never extracted, inserted or reserved.
 */
public final class GhostItemGroup implements ItemGroup {
    private final ItemStack[] samples;
    private long revision;

    public GhostItemGroup(final int size) {
        if (size < 1 || size > 54) throw new IllegalArgumentException("Ghost group size must be 1..54");
        samples = new ItemStack[size];
        // Filling with EMPTY means peek, save and set never meet a null entry.
        Arrays.fill(samples, ItemStack.EMPTY);
    }

    /**
     * Sets a sample; returns false when the slot is out of range.
     */
    public boolean set(final int slot, final ItemStack sample) {
        if (slot < 0 || slot >= samples.length) return false;
        // A 16-item stack is stored as a 1-item copy, so later changes to the caller's stack don't
        // reach the sample.
        final var next = sample.isEmpty() ? ItemStack.EMPTY : sample.copyWithCount(1);
        // ItemStack.matches compares item, count and components; setting an equal sample leaves
        // revision unchanged, so observers see no edit.
        if (!ItemStack.matches(samples[slot], next)) {
            samples[slot] = next;
            revision++;
        }
        return true;
    }

    public CompoundTag save(final HolderLookup.Provider registries) {
        final var tag = new CompoundTag();
        for (int i = 0; i < samples.length; i++)
            tag.put(Integer.toString(i), samples[i].isEmpty() ? new CompoundTag() : samples[i].save(registries));
        return tag;
    }

    public void load(final CompoundTag tag, final HolderLookup.Provider registries) {
        for (int i = 0; i < samples.length; i++)
            set(i, ItemStack.parseOptional(registries, tag.getCompound(Integer.toString(i))));
    }

    @Override
    public boolean ghost() {
        return true;
    }

    @Override
    public long revision() {
        return revision;
    }

    @Override
    public int size() {
        return samples.length;
    }

    @Override
    public ItemStack peek(final int slot) {
        // Returns a copy so callers can't mutate the stored sample; out-of-range slots read as
        // empty.
        return slot >= 0 && slot < size() ? samples[slot].copy() : ItemStack.EMPTY;
    }

    @Override
    public int free(final int slot) {
        // This is the sample's count: 1 for a set slot and 0 for an empty one.
        return peek(slot).getCount();
    }

    @Override
    public int extract(final int slot, final int maximum, final MachineTx tx) {
        return 0;
    }

    @Override
    public int insert(final ItemStack stack, final MachineTx tx) {
        return 0;
    }

    @Override
    public int insert(final int slot, final ItemStack stack, final MachineTx tx) {
        return 0;
    }

    @Override
    public boolean reserve(final int slot, final SlotPlan plan, final MachineTx tx) {
        return false;
    }

    @Override
    public boolean restore(final int slot, final SlotPlan plan, final MachineTx tx) {
        return false;
    }

    @Override
    public void release(final int slot, final SlotPlan plan, final MachineTx tx) {
    }

    @Override
    public int[][] place(final List<ItemStack> stacks, final long[] claimed) {
        // An empty request gets a placement with zero rows; any non-empty request gets null, so
        // fits is false.
        return stacks.isEmpty() ? new int[0][size()] : null;
    }
}
