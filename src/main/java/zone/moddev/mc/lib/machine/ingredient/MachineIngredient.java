package zone.moddev.mc.lib.machine.ingredient;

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

import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.material.Fluid;

/**
 * One input a recipe wants: a count of items, millibuckets of some fluid in a set, or energy per
 * operating tick.
 */
public sealed interface MachineIngredient permits MachineIngredient.ItemPart, MachineIngredient.FluidPart, MachineIngredient.EnergyPart {

    /**
     * A stack of items matching the inner {@link Ingredient}, {@code count} of them; {@code consumed}
     * defaults to true.
     */
    record ItemPart(Ingredient items, int count, boolean consumed) implements MachineIngredient {
        public ItemPart(Ingredient items, int count) {
            this(items, count, true);
        }

        /**
         * Read from the same flat object as the other kinds, so "items" is both the discriminator
         * and this field. Count defaults to 1 and must be at least 1.
         */
        static final MapCodec<ItemPart> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
                .group(
                        Ingredient.CODEC_NONEMPTY.fieldOf("items").forGetter(ItemPart::items),
                        Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(ItemPart::count),
                        Codec.BOOL.optionalFieldOf("consumed", true).forGetter(ItemPart::consumed)
                )
                .apply(instance, ItemPart::new));
        /**
         * The field order here is the wire layout, so it must not change on one side only.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, ItemPart> STREAM_CODEC = StreamCodec.composite(
                Ingredient.CONTENTS_STREAM_CODEC, ItemPart::items,
                ByteBufCodecs.VAR_INT, ItemPart::count,
                ByteBufCodecs.BOOL, ItemPart::consumed,
                ItemPart::new);

        /**
         * The count widened to long, so every kind can answer amount() the same way.
         */
        @Override
        public long amount() {
            return count;
        }
    }

    /**
     * A set of acceptable fluids and how much fluid to draw in total, in mB; {@code consumed} defaults
     * to true, as for {@link ItemPart#consumed}.
     */
    record FluidPart(HolderSet<Fluid> fluids, int millibuckets, boolean consumed) implements MachineIngredient {
        public FluidPart(HolderSet<Fluid> fluids, int millibuckets) {
            this(fluids, millibuckets, true);
        }

        /**
         * The "fluids" key selects this kind and holds the set. The JSON key for millibuckets is
         * "amount", not "millibuckets".
         */
        static final MapCodec<FluidPart> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
                .group(
                        RegistryCodecs.homogeneousList(Registries.FLUID).fieldOf("fluids")
                                .forGetter(FluidPart::fluids),
                        Codec.intRange(1, Integer.MAX_VALUE).fieldOf("amount").forGetter(FluidPart::millibuckets),
                        Codec.BOOL.optionalFieldOf("consumed", true).forGetter(FluidPart::consumed)
                )
                .apply(instance, FluidPart::new));
        static final StreamCodec<RegistryFriendlyByteBuf, FluidPart> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.holderSet(Registries.FLUID), FluidPart::fluids,
                ByteBufCodecs.VAR_INT, FluidPart::millibuckets,
                ByteBufCodecs.BOOL, FluidPart::consumed,
                FluidPart::new);

        @Override
        public long amount() {
            return millibuckets;
        }
    }

    /**
     * A draw of {@code amount} energy units <b>per operating tick</b>; must be at least 1, and is
     * always consumed.
     */
    record EnergyPart(long amount) implements MachineIngredient {
        /**
         * Reads a single "energy" key. There is no consumed field; Dispatch checks it before this
         * runs.
         */
        static final MapCodec<EnergyPart> CODEC = Codec.LONG.validate(value -> value >= 1
                ? DataResult.success(value)
                : DataResult.error(() -> "Energy must be at least 1: " + value)
        ).fieldOf("energy").xmap(EnergyPart::new, EnergyPart::amount);
        /**
         * Unlike CODEC, this applies no lower bound when reading.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, EnergyPart> STREAM_CODEC = ByteBufCodecs.VAR_LONG
                .map(EnergyPart::new, EnergyPart::amount)
                .cast();
    }

    /**
     * Required amount: items per operation for an {@link ItemPart}, millibuckets per operation for a
     * {@link FluidPart}, or energy per tick for an {@link EnergyPart}.
     */
    long amount();

    /**
     * Whether an operation consumes this. True unless a part's own {@code consumed} flag says otherwise.
     */
    default boolean consumed() {
        // EnergyPart keeps this default, so energy is always reported as consumed.
        return true;
    }

    /**
     * The wire form, a {@link MapCodec} because the kinds share one flat object rather than nesting:
     * exactly one of the keys {@code items}, {@code fluids} or {@code energy} picks the kind.
     */
    final class Dispatch extends MapCodec<MachineIngredient> {
        /**
         * This order fixes both the keys() stream and the order of names in the decode error.
         */
        private static final List<String> KEYS = List.of("items", "fluids", "energy");

        private Dispatch() {}

        @Override
        public <T> Stream<T> keys(DynamicOps<T> ops) {
            return KEYS.stream().map(ops::createString);
        }

        @Override
        public <T> DataResult<MachineIngredient> decode(DynamicOps<T> ops, MapLike<T> input) {
            // Only presence counts, not the value. An object with both "items" and "energy" fails
            // here and lists both keys.
            List<String> present = KEYS.stream().filter(key -> input.get(key) != null).toList();
            if (present.size() != 1) {
                return DataResult.error(() -> "A machine ingredient needs exactly one of 'items', 'fluids' or 'energy'; found " + present);
            }
            // Safe because exactly one key is present at this point.
            return switch (present.getFirst()) {
                case "items" -> ItemPart.CODEC.decode(ops, input).map(part -> (MachineIngredient) part);
                case "fluids" -> FluidPart.CODEC.decode(ops, input).map(part -> (MachineIngredient) part);
                // An absent consumed reads as true. An explicit false is rejected rather than
                // quietly dropped, because EnergyPart has nowhere to keep it.
                default -> Codec.BOOL.optionalFieldOf("consumed", true).decode(ops, input)
                        .flatMap(consumed -> consumed
                                ? EnergyPart.CODEC.decode(ops, input).map(part -> (MachineIngredient) part)
                                : DataResult.error(() -> "Energy inputs cannot use consumed: false; energy is spent per tick"));
            };
        }

        @Override
        public <T> RecordBuilder<T> encode(MachineIngredient input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            // Exhaustive over the sealed permits, so a new kind won't compile here until it is
            // handled.
            return switch (input) {
                case ItemPart part -> ItemPart.CODEC.encode(part, ops, prefix);
                case FluidPart part -> FluidPart.CODEC.encode(part, ops, prefix);
                case EnergyPart part -> EnergyPart.CODEC.encode(part, ops, prefix);
            };
        }
    }

    /**
     * Wraps the flat map codec so an ingredient can stand as its own object.
     */
    Codec<MachineIngredient> CODEC = new Dispatch().codec();
    StreamCodec<RegistryFriendlyByteBuf, MachineIngredient> STREAM_CODEC = StreamCodec.of(
            (buf, ingredient) -> {
                switch (ingredient) {
                    case ItemPart part -> {
                        // These tag bytes must match the cases in the decoder below: 0 items, 1
                        // fluids, 2 energy.
                        buf.writeByte(0);
                        ItemPart.STREAM_CODEC.encode(buf, part);
                    }
                    case FluidPart part -> {
                        buf.writeByte(1);
                        FluidPart.STREAM_CODEC.encode(buf, part);
                    }
                    case EnergyPart part -> {
                        buf.writeByte(2);
                        EnergyPart.STREAM_CODEC.encode(buf, part);
                    }
                }
            },
            buf -> {
                // Any byte other than 0, 1 or 2 throws a DecoderException instead of guessing a
                // kind.
                int kind = buf.readByte();
                return switch (kind) {
                    case 0 -> ItemPart.STREAM_CODEC.decode(buf);
                    case 1 -> FluidPart.STREAM_CODEC.decode(buf);
                    case 2 -> EnergyPart.STREAM_CODEC.decode(buf);
                    default -> throw new DecoderException("Unknown machine ingredient kind " + kind);
                };
            });
}
