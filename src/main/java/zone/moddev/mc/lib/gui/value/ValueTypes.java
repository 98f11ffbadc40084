package zone.moddev.mc.lib.gui.value;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import zone.moddev.mc.lib.gui.sync.ElementStateValue;

/**
 * Built-in value types and their Java input aliases.
 *
 * <p>{@link #NUMBER} covers values declared as {@link Number}. Integer inputs
 * become whole values and floating-point inputs become decimal values; it is
 * only resolved for the exact {@code Number} class, not for its subtypes.
 */
public final class ValueTypes {
    private ValueTypes() {}

    private static ResourceLocation id(String path) {
        // Ids become part of payloads and fingerprints, so changing this namespace or any path
        // breaks both sides of a connection until they match again.
        return ResourceLocation.fromNamespaceAndPath("mmdlib", path);
    }

    /** Arbitrary-precision whole-number type accepting Java integer classes. */
    public static final ValueType<BigInteger> WHOLE = ValueType.builder(id("whole"), BigInteger.class, () -> StreamCodec.<RegistryFriendlyByteBuf, BigInteger>of(
                    (b, v) -> b.writeByteArray(v.toByteArray()), b -> new BigInteger(b.readByteArray(ValueType.MAX_BYTES))),
            ValueType.MAX_BYTES)
            .javaTypes(byte.class, Byte.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class)
            .normalize(ValueTypes::whole).immutable().description("a whole number").build();

    /** Finite double-precision decimal type accepting Java floating-point classes. */
    public static final ValueType<Double> DECIMAL = ValueType.builder(id("decimal"), Double.class, () -> StreamCodec.<RegistryFriendlyByteBuf, Double>of(
                    (b, v) -> b.writeDouble(v), b -> b.readDouble()),
            8).javaTypes(double.class, float.class, Float.class).normalize(v -> ((Number) v).doubleValue())
            .validate(Double::isFinite).immutable().description("a decimal number").build();

    /** Declared Number type preserving whole versus decimal representation. */
    public static final ValueType<Number> NUMBER = ValueType.builder(id("number"), Number.class, () -> StreamCodec.<RegistryFriendlyByteBuf, Number>of(
                    (b, v) -> { boolean decimal = v instanceof Double; b.writeBoolean(decimal);
                        // A boolean tag comes first, then either 8 double bytes or length-prefixed
                        // two's-complement bytes. normalize only passes Double or BigInteger to
                        // this point, so the cast holds. For example, Integer 5 is sent as false,
                        // length 1, byte 5.
                        if (decimal) b.writeDouble(v.doubleValue()); else b.writeByteArray(((BigInteger) v).toByteArray()); },
                    b -> b.readBoolean() ? (Number) b.readDouble() : new BigInteger(b.readByteArray(ValueType.MAX_BYTES))),
            ValueType.MAX_BYTES)
            .normalize(v -> v instanceof Float || v instanceof Double ? DECIMAL.normalize(v) : whole(v))
            .subtypes(false).immutable().description("a declared Number").build();

    /** Boolean GUI value. */
    public static final ValueType<Boolean> BOOLEAN = ValueType.builder(id("boolean"), Boolean.class, () -> StreamCodec.<RegistryFriendlyByteBuf, Boolean>of(
                    (b, v) -> b.writeBoolean(v), b -> b.readBoolean()),
            1).javaTypes(boolean.class).immutable().description("a boolean").build();

    /** Platform fluid stack with exact fluid and component matching. */
    public static final ValueType<FluidStack> FLUID = ValueType.builder(id("fluid"), FluidStack.class,
            () -> FluidStack.OPTIONAL_STREAM_CODEC, ValueType.MAX_BYTES).copy((r, v) -> v.copy())
            .equality(FluidStack::matches).description("a FluidStack").build();

    /** Text component GUI value. */
    public static final ValueType<Component> TEXT = ValueType.builder(id("text"), Component.class,
            () -> ComponentSerialization.STREAM_CODEC, ValueType.MAX_BYTES).description("a Component").build();

    /** Immutable list of text components with an explicit transport item limit. */
    public static final ValueType<List<Component>> TEXT_LIST = ValueType.builder(id("text_list"), List.class,
            () -> StreamCodec.<RegistryFriendlyByteBuf, List<Component>>of((b, values) -> {
                // The count is written first so that the decoder can reject an oversized list
                // before reading any element.
                b.writeVarInt(values.size());
                for (var value : values) ComponentSerialization.STREAM_CODEC.encode(b, value);
            }, b -> {
                int count = b.readVarInt();
                // This cap matches the validate limit of 4096. Checking it before the loop stops a
                // large or negative count from driving allocation.
                if (count < 0 || count > 4096) throw new IllegalArgumentException("GUI text list too large");
                var values = new ArrayList<Component>();
                for (int i = 0; i < count; i++) values.add(ComponentSerialization.STREAM_CODEC.decode(b));
                // Returns an immutable list, so the decoded value cannot be changed after
                // normalization.
                return List.copyOf(values);
            }), ValueType.MAX_BYTES).javaTypes(Collection.class)
            .normalize(v -> ((Collection<?>) v).stream().map(Component.class::cast).toList())
            .validate(v -> v.size() <= 4096).description("a collection of Components").build();

    /** Vanilla item stack GUI value. */
    public static final ValueType<ItemStack> ITEM = ValueType.builder(id("item"), ItemStack.class,
            () -> ItemStack.OPTIONAL_STREAM_CODEC, ValueType.MAX_BYTES).copy((r, v) -> v.copy())
            .equality(ItemStack::matches).description("an ItemStack").build();

    /** Opaque element-state snapshot; not offered for bindings. */
    public static final ValueType<ElementStateValue> STATE = ValueType.builder(id("state"),
            ElementStateValue.class, () -> StreamCodec.<RegistryFriendlyByteBuf, ElementStateValue>of(
                    (b, v) -> b.writeByteArray(v.data()), b -> new ElementStateValue(b.readByteArray(65_536))),
            65_541).bindable(false).immutable().build();

        /** Adds the library's built-in GUI value types to a registry. */
        static void register(ValueTypeRegistry registry) {
            // Each Java class may appear under only one of these types, otherwise register throws.
            // ValueTypeRegistry.GLOBAL runs this during class initialization.
            List.<ValueType<?>>of(WHOLE, DECIMAL, NUMBER, BOOLEAN, FLUID, TEXT, TEXT_LIST, ITEM, STATE)
                    .forEach(registry::register);
        }

    /** Normalizes supported Java integer inputs to {@code BigInteger}. */
    public static BigInteger whole(Object value) {
        // A null value makes the switch throw NullPointerException. Float, Double and other
        // classes reach the default branch.
        return switch (value) {
            case BigInteger big -> big;
            // Conversion is exact, so Long.MAX_VALUE becomes 9223372036854775807 without overflow.
            case Long n -> BigInteger.valueOf(n);
            case Integer n -> BigInteger.valueOf(n);
            case Short n -> BigInteger.valueOf(n);
            case Byte n -> BigInteger.valueOf(n);
            default -> throw new IllegalArgumentException("Not a whole number: " + value);
        };
    }
}
