package zone.moddev.mc.lib.api.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Automatic transfer executors. Each fetches the neighbour's capability at call time, so a vanished
 * neighbour simply stops the transfer.
 */
public final class Transfer {

    /**
     * Static helpers only.
     */
    private Transfer() {
    }

    /**
     * The neighbour's capability, seen from our face: the neighbour serves the query through its
     * opposite side.
     */
    public static <T> T neighbour(BlockCapability<T, Direction> capability,
            Level level, BlockPos pos, Direction face) {
        // Null when no neighbour serves the capability on that side.
        return level.getCapability(capability, pos.relative(face), face.getOpposite());
    }

    /**
     * Moves items from {@code source} to {@code target} until {@code cap} items move or the source
     * slots are exhausted; returns the amount moved. Anything the target refuses on commit goes back
     * into its source slot.
     */
    public static int items(IItemHandler source, IItemHandler target, int cap) {
        int moved = 0;
        // Stops once cap items have moved, even if later slots still hold stock.
        for (int slot = 0; slot < source.getSlots() && moved < cap; slot++) {
            ItemStack taken = source.extractItem(slot, cap - moved, true);
            if (taken.isEmpty()) {
                continue;
            }
            // Simulate first so only what the target accepts is taken from the source.
            int accepted = taken.getCount() - insert(target, taken, true).getCount();
            if (accepted <= 0) {
                continue;
            }
            // Only the accepted count is really taken; the source may hand back fewer than
            // simulated.
            ItemStack real = source.extractItem(slot, accepted, false);
            ItemStack left = insert(target, real, false);
            if (!left.isEmpty()) {
                source.insertItem(slot, left, false);
            }
            // Counts only what the target kept, not what went back to the source.
            moved += real.getCount() - left.getCount();
        }
        return moved;
    }

    /** First-fit insertion, occupied slots first, then empty ones; returns the unplaced remainder. */
    public static ItemStack insert(IItemHandler target, ItemStack stack, boolean simulate) {
        ItemStack remaining = stack;
        // Pass 0 tops up occupied slots, pass 1 fills empty ones, so existing stacks merge before
        // new slots are used.
        for (int pass = 0; pass < 2 && !remaining.isEmpty(); pass++) {
            boolean intoEmpty = pass == 1;
            for (int slot = 0; slot < target.getSlots() && !remaining.isEmpty(); slot++) {
                if (target.getStackInSlot(slot).isEmpty() == intoEmpty) {
                    remaining = target.insertItem(slot, remaining, simulate);
                }
            }
        }
        return remaining;
    }

    /** Moves fluid via {@link FluidUtil#tryFluidTransfer}. Returns the amount moved. */
    public static int fluids(IFluidHandler source, IFluidHandler target, int cap) {
        // Target comes first in this call; only the returned stack reports what moved.
        FluidStack moved = FluidUtil.tryFluidTransfer(target, source, cap, true);
        return moved.isEmpty() ? 0 : moved.getAmount();
    }

    /** Simulates both sides, then moves what both agree on. Returns the amount received. */
    public static int energy(IEnergyStorage source, IEnergyStorage target, int cap) {
        int pulled = source.extractEnergy(cap, true);
        // Nothing to offer, so the target is never queried.
        if (pulled <= 0) {
            return 0;
        }
        int accepted = target.receiveEnergy(pulled, true);
        if (accepted <= 0) {
            return 0;
        }
        // The real extraction is limited to what the target said it would accept.
        int taken = source.extractEnergy(accepted, false);
        // Returns what the target took on commit, which can be less than taken.
        return target.receiveEnergy(taken, false);
    }

    // Convenience wrappers: resolve the neighbour and transfer, returning the moved amount.

    public static int pushItems(Level level, BlockPos pos, Direction face, IItemHandler source, int cap) {
        // No capability on the neighbour's facing side means nothing moves.
        var target = neighbour(Capabilities.ItemHandler.BLOCK, level, pos, face);
        return target == null ? 0 : items(source, target, cap);
    }

    public static int pullItems(Level level, BlockPos pos, Direction face, IItemHandler target, int cap) {
        var source = neighbour(Capabilities.ItemHandler.BLOCK, level, pos, face);
        return source == null ? 0 : items(source, target, cap);
    }

    public static int pushFluids(Level level, BlockPos pos, Direction face, IFluidHandler source, int cap) {
        var target = neighbour(Capabilities.FluidHandler.BLOCK, level, pos, face);
        return target == null ? 0 : fluids(source, target, cap);
    }

    public static int pullFluids(Level level, BlockPos pos, Direction face, IFluidHandler target, int cap) {
        var source = neighbour(Capabilities.FluidHandler.BLOCK, level, pos, face);
        return source == null ? 0 : fluids(source, target, cap);
    }

    public static int pushEnergy(Level level, BlockPos pos, Direction face, IEnergyStorage source, int cap) {
        var target = neighbour(Capabilities.EnergyStorage.BLOCK, level, pos, face);
        return target == null ? 0 : energy(source, target, cap);
    }
}
