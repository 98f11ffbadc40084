package zone.moddev.mc.lib.gui.model;

import java.util.Objects;
import java.util.Optional;

import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Fill of a gauge: a fluid, optionally with a colour, or a solid colour.
 * Without a fluid the colour defaults to grey.
 */
public record GaugeFill(Optional<FluidStack> fluid, Optional<Integer> colour) {
    public GaugeFill {
        // An empty stack counts as no fluid, and the stack is copied in. Without a fluid the
        // colour becomes 0x777777 when unset; with a fluid the colour may stay empty.
        fluid = Objects.requireNonNull(fluid).filter(stack -> !stack.isEmpty()).map(FluidStack::copy);
        Objects.requireNonNull(colour);
        if (fluid.isEmpty()) colour = Optional.of(colour.orElse(0x777777));
    }

    public Optional<FluidStack> fluid() {
        // Returns a fresh copy on each call, so callers cannot change the stored stack.
        return fluid.map(FluidStack::copy);
    }

    /** Solid fill in the given colour. */
    public static GaugeFill solid(int colour) {
        return new GaugeFill(Optional.empty(), Optional.of(colour));
    }

    /** Fill showing a fluid. */
    public static GaugeFill fluid(FluidStack fluid) {
        return new GaugeFill(Optional.of(fluid), Optional.empty());
    }

    /** Fill showing a fluid, with a colour as well. */
    public static GaugeFill fluid(FluidStack fluid, int fallback) {
        return new GaugeFill(Optional.of(fluid), Optional.of(fallback));
    }
}
