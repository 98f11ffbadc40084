/*
 * Lets a machine's NeoForge fluid handler act as an item receiver. It tries to fill the offered
 * container from the machine first. If that fails, it tries to empty the container into the
 * machine.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import zone.moddev.mc.lib.machine.feature.ItemReceiver;

/// NeoForge fluid-container adapter for the platform-neutral receiver contract.
public final class FluidItemReceiver implements ItemReceiver {
    private final IFluidHandler fluids;

    public FluidItemReceiver(final IFluidHandler fluids) {
        this.fluids = Objects.requireNonNull(fluids);
    }

    @Override
    public boolean accepts(final ItemStack offered) {
        // Probes a copy, so checking for a fluid capability leaves the offered stack untouched.
        return FluidUtil.getFluidHandler(offered.copy()).isPresent();
    }

    @Override
    public Exchange receive(final ItemStack offered, final UseOnContext context) {
        // MAX_VALUE leaves the amount limited only by capacities. true makes the transfer actually
        // happen rather than simulate.
        FluidActionResult result = FluidUtil.tryFillContainer(
                offered,
                fluids,
                Integer.MAX_VALUE,
                context.getPlayer(),
                true
        );
        if (!result.isSuccess()) {
            result = FluidUtil.tryEmptyContainer(
                    offered,
                    fluids,
                    Integer.MAX_VALUE,
                    context.getPlayer(),
                    true
            );
        }
        // getResult is the container stack after the transfer.
        return result.isSuccess() ? Exchange.reusable(result.getResult()) : Exchange.reject();
    }
}
