/*
 * Holds one fluid, its data components and an amount in millibuckets, and converts it both to
 * JSON-style data through CODEC and to network buffers through STREAM_CODEC. Both codecs build
 * instances through the canonical constructor, so its null and sign checks apply to every decoded
 * value.
 */
package zone.moddev.mc.lib.machine.ingredient;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * A single <b>fluid</b> with its components plus an amount in millibuckets.
 *
 * <p>Empty means: amount 0 or {@link Fluids#EMPTY} backing. The codec only accepts amounts of at
 * least 1; the constructor only rejects negative amounts.
 */
public record FluidAmount(Holder<Fluid> fluid, DataComponentPatch components, int amount) {
    public static final FluidAmount EMPTY = new FluidAmount(Fluids.EMPTY.builtInRegistryHolder(), DataComponentPatch.EMPTY, 0);
    /**
     * The fluid is looked up by its registry name under "id"; a missing "components" key decodes
     * as DataComponentPatch.EMPTY.
     */
    public static final Codec<FluidAmount> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    BuiltInRegistries.FLUID.holderByNameCodec().fieldOf("id").forGetter(FluidAmount::fluid),
                    DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                            .forGetter(FluidAmount::components),
                    Codec.intRange(1, Integer.MAX_VALUE).fieldOf("amount").forGetter(FluidAmount::amount)
            )
            .apply(instance, FluidAmount::new));
    /**
     * Wire order is fluid holder, component patch, then amount as a VarInt, so a negative amount
     * read from a buffer is rejected by the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidAmount> STREAM_CODEC = StreamCodec
            .composite(
                    ByteBufCodecs.holderRegistry(Registries.FLUID), FluidAmount::fluid,
                    DataComponentPatch.STREAM_CODEC, FluidAmount::components,
                    ByteBufCodecs.VAR_INT, FluidAmount::amount,
                    FluidAmount::new
            );

    public FluidAmount {
        Objects.requireNonNull(fluid, "fluid");
        Objects.requireNonNull(components, "components");
        if (amount < 0) throw new IllegalArgumentException("Fluid amount is negative: " + amount);
    }

    public boolean isEmpty() {
        // Either condition alone is enough: 0 mB of water and 500 mB of the empty fluid both count
        // as empty.
        return amount == 0 || fluid.value() == Fluids.EMPTY;
    }

    /**
     * Whether {@code other} is the same fluid (registry identity) and components as this one. Amount is irrelevant
     * here.
     */
    public boolean sameFluid(FluidAmount other) {
        // Fluids compare by the registered fluid object, so two holders for the same fluid match.
        return fluid.value() == other.fluid.value() && components.equals(other.components);
    }

    /**
     * The new amount passes the constructor check: withAmount(-1) throws, withAmount(0) yields an
     * empty value.
     */
    public FluidAmount withAmount(int amount) {
        return new FluidAmount(fluid, components, amount);
    }
}
