/*
 * Converts between library fluid amounts and NeoForge fluid stacks, keeping fluid, components and
 * amount.
 */
package zone.moddev.mc.lib.machine.neoforge;

import net.neoforged.neoforge.fluids.FluidStack;

import zone.moddev.mc.lib.machine.ingredient.FluidAmount;

/// Converts between library-owned fluid requirements and NeoForge runtime stacks.
public final class FluidStacks {
    private FluidStacks() {
    }

    public static FluidStack stack(final FluidAmount fluid) {
        return new FluidStack(fluid.fluid(), fluid.amount(), fluid.components());
    }

    public static FluidAmount amount(final FluidStack stack) {
        // Empty stacks map to the shared EMPTY value.
        return stack.isEmpty()
                ? FluidAmount.EMPTY
                : new FluidAmount(stack.getFluidHolder(), stack.getComponentsPatch(), stack.getAmount());
    }
}
