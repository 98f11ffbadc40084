// Stand-in for NeoForge's net.neoforged.neoforge.fluids.SimpleFluidContent: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.fluids;

import java.util.Objects;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** An immutable fluid stack, usable as a data component value. */
public final class SimpleFluidContent {
    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);
    /** Encodes non-empty content; empty content is not stored (holders remove the component instead). */
    public static final Codec<SimpleFluidContent> CODEC = FluidStack.CODEC.xmap(SimpleFluidContent::new, content -> content.fluid);
    public static final StreamCodec<RegistryFriendlyByteBuf, SimpleFluidContent> STREAM_CODEC =
            FluidStack.OPTIONAL_STREAM_CODEC.map(SimpleFluidContent::new, content -> content.fluid);

    private final FluidStack fluid;

    private SimpleFluidContent(FluidStack fluid) {
        this.fluid = fluid;
    }

    public static SimpleFluidContent copyOf(FluidStack fluid) {
        return fluid.isEmpty() ? EMPTY : new SimpleFluidContent(fluid.copy());
    }

    public FluidStack copy() {
        return fluid.copy();
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SimpleFluidContent content && FluidStack.matches(fluid, content.fluid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fluid.getFluid(), fluid.getComponentsPatch(), fluid.getAmount());
    }

    @Override
    public String toString() {
        return "SimpleFluidContent[" + fluid + "]";
    }
}
