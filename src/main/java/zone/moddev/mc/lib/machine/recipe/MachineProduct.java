package zone.moddev.mc.lib.machine.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.machine.ingredient.FluidAmount;

/**
 * A single product within a {@link zone.moddev.mc.lib.machine.recipe.MachineRecipe} output group.
 * Each product has a {@link #chance} between {@code 0} (exclusive) and {@code 1} (inclusive).
 */
public sealed interface MachineProduct {

    /**
     * Products are written as a flat object holding an item or fluid key plus an optional chance,
     * because Dispatch is a map codec turned into a full codec here.
     */
    Codec<MachineProduct> CODEC = new Dispatch().codec();

    /**
     * Writes and reads one product with a one-byte kind tag.
     */
    StreamCodec<RegistryFriendlyByteBuf, MachineProduct> STREAM_CODEC = StreamCodec.of(
        (buffer, product) -> {
            // The interface is sealed, so this switch is exhaustive. A new product kind will not
            // compile here until it is given its own tag.
            switch (product) {
                case ItemProduct item -> {
                    // The tag values are the wire format. The encoder and the decoder below must
                    // use the same numbers.
                    buffer.writeByte(0);
                    ItemProduct.STREAM_CODEC.encode(buffer, item);
                }
                case FluidProduct fluid -> {
                    buffer.writeByte(1);
                    FluidProduct.STREAM_CODEC.encode(buffer, fluid);
                }
            }
        },
        buffer -> {
            // Any tag other than 0 or 1 fails the whole packet instead of skipping the entry,
            // because the length of the unknown body cannot be known.
            var kind = buffer.readByte();
            return switch (kind) {
                case 0 -> ItemProduct.STREAM_CODEC.decode(buffer);
                case 1 -> FluidProduct.STREAM_CODEC.decode(buffer);
                default -> throw new DecoderException("Unknown machine product kind " + kind);
            };
        }
    );

    /**
     * @return the chance of this product, in {@code (0, 1]}
     */
    float chance();

    /**
     * Whether matching must reserve room for this product: fluids always do, items only when guaranteed.
     */
    default boolean reservesOutput() {
        // An item below chance 1 may not be produced at all, so it needs no room. A fluid always
        // reserves room. For example, an item at 0.5 gives false, an item at 1.0 gives true and a
        // fluid at 0.25 gives true.
        return !(this instanceof ItemProduct) || chance() >= 1.0f;
    }

    /**
     * Shared by both product codecs. An absent chance decodes as 1.0. Zero, negative values and
     * values above 1 are rejected, and so is NaN, because every comparison with it is false.
     */
    private static MapCodec<Float> chanceField() {
        return Codec.FLOAT
            .validate(chance -> chance > 0.0f && chance <= 1.0f
                ? DataResult.success(chance)
                : DataResult.error(() -> "Product chance must be in (0, 1]: " + chance))
            .optionalFieldOf("chance", 1.0f);
    }

    /**
     * An item product: one {@link ItemStack} and how often it should be produced.
     *
     * @param stack  the product stack
     * @param chance the rate between {@code 0} and {@code 1}
     */
    record ItemProduct(ItemStack stack, float chance) implements MachineProduct {
        /**
         * Reads an item product from {@code item} plus an optional {@code chance} field.
         */
        static final MapCodec<ItemProduct> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ItemStack.CODEC.fieldOf("item").forGetter(ItemProduct::stack),
            MachineProduct.chanceField().forGetter(ItemProduct::chance)
        ).apply(instance, ItemProduct::new));

        /**
         * Writes and reads an item product.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, ItemProduct> STREAM_CODEC = StreamCodec.composite(
            ItemStack.STREAM_CODEC, ItemProduct::stack,
            ByteBufCodecs.FLOAT, ItemProduct::chance,
            ItemProduct::new
        );

        /**
         * Stores an independent stack copy so later changes to the given stack cannot change the product.
         */
        public ItemProduct {
            // A null stack throws NullPointerException here.
            stack = stack.copy();
        }

        /**
         * Returns a copy so callers cannot mutate the stored stack.
         *
         * @return a copy of this output
         */
        public ItemStack stack() {
            // Each call allocates a new copy, and this includes the codec getters when they
            // encode.
            return stack.copy();
        }
    }

    /**
     * A fluid product: one {@link FluidAmount} and its chance.
     *
     * @param fluid  the product fluid and amount
     * @param chance the rate between {@code 0} and {@code 1}
     */
    record FluidProduct(FluidAmount fluid, float chance) implements MachineProduct {
        /**
         * Reads a fluid product from {@code fluid} plus an optional {@code chance} field.
         */
        static final MapCodec<FluidProduct> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            FluidAmount.CODEC.fieldOf("fluid").forGetter(FluidProduct::fluid),
            MachineProduct.chanceField().forGetter(FluidProduct::chance)
        ).apply(instance, FluidProduct::new));

        /**
         * Writes and reads a fluid product.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, FluidProduct> STREAM_CODEC = StreamCodec.composite(
            FluidAmount.STREAM_CODEC, FluidProduct::fluid,
            ByteBufCodecs.FLOAT, FluidProduct::chance,
            FluidProduct::new
        );
    }

    /**
     * Dispatches on which single key is present: {@code item} or {@code fluid}.
     */
    final class Dispatch extends MapCodec<MachineProduct> {
        /**
         * Only the order of the list in the error message depends on this order. keys() also
         * advertises both names for ops that need the field set.
         */
        private static final List<String> KEYS = List.of("item", "fluid");

        /**
         * The only instance is the one built for CODEC.
         */
        private Dispatch() {
        }

        @Override
        public <T> Stream<T> keys(DynamicOps<T> ops) {
            return KEYS.stream().map(ops::createString);
        }

        @Override
        public <T> DataResult<MachineProduct> decode(DynamicOps<T> ops, MapLike<T> input) {
            // get returns null for an absent key.
            var present = KEYS.stream().filter(key -> input.get(key) != null).toList();
            // Both keys present or neither is an error. For example, an object with both keys
            // reports "found [item, fluid]".
            if (present.size() != 1) {
                return DataResult.error(() -> "A machine product needs exactly one of 'item' or 'fluid'; found " + present);
            }
            // map(product -> product) widens the subtype result to MachineProduct, because
            // DataResult is not covariant.
            return present.getFirst().equals("item")
                ? ItemProduct.CODEC.decode(ops, input).map(product -> product)
                : FluidProduct.CODEC.decode(ops, input).map(product -> product);
        }

        @Override
        public <T> RecordBuilder<T> encode(MachineProduct input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            // Each subtype writes only its own key, so decoding what was encoded sees exactly one
            // key.
            return switch (input) {
                case ItemProduct product -> ItemProduct.CODEC.encode(product, ops, prefix);
                case FluidProduct product -> FluidProduct.CODEC.encode(product, ops, prefix);
            };
        }
    }
}
