// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidUtil: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public final class FluidUtil {
    private FluidUtil() {}

    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        return Optional.ofNullable(Capabilities.FluidHandler.ITEM.getCapability(stack, null));
    }

    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.isEmpty()) return Optional.empty();
        return getFluidHandler(container.copyWithCount(1))
                .map(handler -> handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE))
                .filter(stack -> !stack.isEmpty());
    }

    /** Moves up to {@code maxAmount} from source to destination; returns what moved (or would move). */
    public static FluidStack tryFluidTransfer(IFluidHandler destination, IFluidHandler source, int maxAmount, boolean doTransfer) {
        FluidStack drainable = source.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (drainable.isEmpty()) return FluidStack.EMPTY;
        int fillable = destination.fill(drainable, IFluidHandler.FluidAction.SIMULATE);
        if (fillable <= 0) return FluidStack.EMPTY;
        FluidStack offered = drainable.copyWithAmount(fillable);
        if (!doTransfer) return offered;
        FluidStack drained = source.drain(offered, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) return FluidStack.EMPTY;
        drained.setAmount(destination.fill(drained, IFluidHandler.FluidAction.EXECUTE));
        return drained;
    }

    /** Fills one item of the container stack from the source; the result holds the filled container. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler fluidSource, int maxAmount, Player player, boolean doFill) {
        // The player argument is never used in this stub, so a real fill plays no sound, unlike
        // NeoForge, which plays the fluid's fill sound to a non-null player.
        return getFluidHandler(container.copyWithCount(1)).map(handler -> {
            FluidStack simulated = tryFluidTransfer(handler, fluidSource, maxAmount, false);
            if (simulated.isEmpty()) return FluidActionResult.FAILURE;
            if (doFill) tryFluidTransfer(handler, fluidSource, maxAmount, true);
            else handler.fill(simulated, IFluidHandler.FluidAction.EXECUTE);
            return new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /** Empties one item of the container stack into the destination; the result holds the emptied container. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler fluidDestination, int maxAmount, Player player, boolean doDrain) {
        // Here too the player is ignored, so emptying plays no sound, unlike NeoForge, which plays
        // the fluid's empty sound to a non-null player when doDrain is set.
        return getFluidHandler(container.copyWithCount(1)).map(handler -> {
            FluidStack transferred = tryFluidTransfer(fluidDestination, handler, maxAmount, doDrain);
            if (transferred.isEmpty()) return FluidActionResult.FAILURE;
            if (!doDrain) handler.drain(transferred, IFluidHandler.FluidAction.EXECUTE);
            return new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    public static FluidActionResult tryFillContainerAndStow(ItemStack container, IFluidHandler fluidSource, IItemHandler inventory,
                                                            int maxAmount, Player player, boolean doFill) {
        if (container.isEmpty()) return FluidActionResult.FAILURE;
        if (player != null && player.isCreative()) {
            return tryFillContainer(container, fluidSource, maxAmount, player, doFill).isSuccess()
                    ? new FluidActionResult(container) : FluidActionResult.FAILURE;
        }
        if (container.getCount() == 1) return tryFillContainer(container, fluidSource, maxAmount, player, doFill);
        return stow(container, inventory, player, doFill, tryFillContainer(container, fluidSource, maxAmount, player, false),
                () -> tryFillContainer(container, fluidSource, maxAmount, player, doFill));
    }

    public static FluidActionResult tryEmptyContainerAndStow(ItemStack container, IFluidHandler fluidDestination, IItemHandler inventory,
                                                             int maxAmount, Player player, boolean doDrain) {
        if (container.isEmpty()) return FluidActionResult.FAILURE;
        if (player != null && player.isCreative()) {
            return tryEmptyContainer(container, fluidDestination, maxAmount, player, doDrain).isSuccess()
                    ? new FluidActionResult(container) : FluidActionResult.FAILURE;
        }
        if (container.getCount() == 1) return tryEmptyContainer(container, fluidDestination, maxAmount, player, doDrain);
        return stow(container, inventory, player, doDrain, tryEmptyContainer(container, fluidDestination, maxAmount, player, false),
                () -> tryEmptyContainer(container, fluidDestination, maxAmount, player, doDrain));
    }

    /** Stows the changed item of a multi-item container stack; returns the remaining stack. */
    private static FluidActionResult stow(ItemStack container, IItemHandler inventory, Player player, boolean execute,
                                          FluidActionResult simulated, java.util.function.Supplier<FluidActionResult> real) {
        if (!simulated.isSuccess()) return FluidActionResult.FAILURE;
        ItemStack remainder = ItemHandlerHelper.insertItemStacked(inventory, simulated.getResult(), true);
        if (!remainder.isEmpty() && player == null) return FluidActionResult.FAILURE;
        FluidActionResult done = real.get();
        remainder = ItemHandlerHelper.insertItemStacked(inventory, done.getResult(), !execute);
        if (!remainder.isEmpty() && player != null && execute) player.getInventory().placeItemBackInInventory(remainder);
        return new FluidActionResult(container.copyWithCount(container.getCount() - 1));
    }
}
