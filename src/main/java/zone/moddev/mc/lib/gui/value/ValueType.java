package zone.moddev.mc.lib.gui.value;

import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Network codec, Java type family, binding policy and schema identity for a
 * GUI value.
 *
 * <p>A value type owns the normalized Java representation of a value. Register
 * custom types with a {@link ValueTypeRegistry} before it is frozen.
 *
 * @param <T> normalized Java representation.
 */
public final class ValueType<T> {
    /** Hard upper bound for one encoded value. */
    public static final int MAX_BYTES = 1 << 20;

    private final ResourceLocation id;
    private final Class<?> representation;
    private final Set<Class<?>> javaTypes;
    private final int version;
    private final int maxBytes;
    private final String description;
    private final boolean bindable;
    private final boolean subtypes;
    private final Supplier<StreamCodec<RegistryFriendlyByteBuf, T>> codec;
    private final Function<Object, T> normalize;
    private final BiFunction<RegistryAccess, T, T> copy;
    private final BiPredicate<T, T> equality;
    private final Predicate<T> valid;

    private ValueType(Builder<T> source) {
        id = source.id;
        representation = source.representation;
        // Copied so that later calls on the same builder cannot change the Java types of a type
        // already built.
        javaTypes = Set.copyOf(source.javaTypes);
        version = source.version;
        maxBytes = source.maxBytes;
        description = source.description;
        bindable = source.bindable;
        subtypes = source.subtypes;
        codec = source.codec;
        normalize = source.normalize;
        copy = source.copy;
        equality = source.equality;
        valid = source.valid;
    }

    /** Starts a value type with its stable id, representation and codec. */
    public static <T> Builder<T> builder(ResourceLocation id, Class<?> representation,
            Supplier<StreamCodec<RegistryFriendlyByteBuf, T>> codec, int maxBytes) {
        return new Builder<>(id, representation, codec, maxBytes);
    }

    /** Stable id used by schemas and network payloads. */
    public ResourceLocation id() { return id; }

    /** Java classes normalized and resolved into this value type. */
    public Set<Class<?>> javaTypes() { return javaTypes; }

    /** Independent schema version encoded with every value payload. */
    public int version() { return version; }

    /** Maximum encoded payload size. */
    public int maxBytes() { return maxBytes; }

    /** Human-readable description. */
    public String description() { return description; }

    /** Whether this type is offered for bindings. */
    public boolean bindable() { return bindable; }

    /** Whether resolution also accepts most-specific subtypes after exact lookup. */
    public boolean subtypes() { return subtypes; }

    /** Normalizes a Java value and rejects null or invalid values. */
    public T normalize(Object value) {
        // The representation check also covers custom normalize functions that return the wrong
        // class. Validation runs last, so it only ever sees a non-null value of the representation
        // class.
        T result = Objects.requireNonNull(normalize.apply(value), "Null GUI value: " + id);
        if (!representation.isInstance(result) || !valid.test(result))
            throw new IllegalArgumentException("Invalid GUI value: " + id);
        return result;
    }

    /** Creates an independent normalized snapshot using the supplied registries. */
    public T snapshot(Object value, RegistryAccess registries) {
        T normalized = normalize(value);
        // With no copy function, the snapshot is an encode/decode round trip. It is therefore
        // independent, but it throws if the value exceeds maxBytes. A copy result is normalized
        // again, so it must also pass validation.
        return copy == null ? decode(registries, encode(registries, normalized)) : normalize(copy.apply(registries, normalized));
    }

    /** Compares two values with the type-specific equality contract. */
    public boolean equal(Object left, Object right) {
        // Both sides are normalized before comparing, so inputs of different Java classes can
        // compare equal afterward. An invalid input throws instead of returning false.
        return equality.test(normalize(left), normalize(right));
    }

    /** Encodes a normalized value and enforces the type limit. */
    public byte[] encode(RegistryAccess registries, Object value) {
        // Initial capacity is min(64, maxBytes) and the maximum capacity is maxBytes. For example,
        // with maxBytes 8, writing a ninth byte fails in Netty with IndexOutOfBoundsException, so
        // the size limit holds during encoding.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(Math.min(64, maxBytes), maxBytes), registries);
        try {
            // Encode accepts raw inputs too, because the value is normalized here before the codec
            // sees it.
            codec.get().encode(buffer, normalize(value));
            var bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            buffer.release();
        }
    }

    /** Decodes one complete value payload and rejects trailing bytes. */
    public T decode(RegistryAccess registries, byte[] data) {
        // The length is checked before wrapping, so an oversized payload never reaches the codec.
        if (data.length > maxBytes)
            throw new IllegalArgumentException("GUI value too large: " + id);
        var buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), registries);
        try {
            var value = normalize(codec.get().decode(buffer));
            // A payload must hold exactly one value, so leftover bytes are an error even when the
            // decoded value is valid.
            if (buffer.isReadable())
                throw new IllegalArgumentException("Trailing GUI value data: " + id);
            return value;
        } finally {
            buffer.release();
        }
    }

    /** Stable schema entry included in registry fingerprints. */
    String schema() {
        // The description, codec, equality and validation are not part of this string. If the wire
        // format changes, bump the version, otherwise the fingerprint stays the same.
        return id + "/" + version + "/" + maxBytes + "/" + bindable + "/" + subtypes + "/"
                + representation.getName() + "/" + javaTypes.stream().map(Class::getName).sorted().toList();
    }

    @Override
    public String toString() { return id.toString(); }

    /** Fluent builder for codecs, normalization, copy and validation policy. */
    public static final class Builder<T> {
        private final ResourceLocation id;
        private final Class<?> representation;
        private final Supplier<StreamCodec<RegistryFriendlyByteBuf, T>> codec;
        private final int maxBytes;
        private final Set<Class<?>> javaTypes = new HashSet<>();
        /**
         * Versions start at 1. version() rejects anything below that.
         */
        private int version = 1;
        private String description;
        private boolean bindable = true;
        private boolean subtypes = true;
        private Function<Object, T> normalize;
        /**
         * Left null, the snapshot falls back to a codec round trip.
         */
        private BiFunction<RegistryAccess, T, T> copy;
        /**
         * Plain equals unless the caller replaces it, for example with a stack matcher.
         */
        private BiPredicate<T, T> equality = Objects::equals;
        private Predicate<T> valid = value -> true;

        @SuppressWarnings("unchecked")
        private Builder(ResourceLocation id, Class<?> representation,
                Supplier<StreamCodec<RegistryFriendlyByteBuf, T>> codec, int maxBytes) {
            this.id = Objects.requireNonNull(id);
            this.representation = Objects.requireNonNull(representation);
            this.codec = Objects.requireNonNull(codec);
            // A primitive class is rejected because Class.isInstance is always false for it, so
            // normalize would reject every value. Limits run from 1 to MAX_BYTES (1,048,576).
            if (representation.isPrimitive() || maxBytes < 1 || maxBytes > MAX_BYTES)
                throw new IllegalArgumentException("Invalid GUI value representation or byte limit");
            this.maxBytes = maxBytes;
            description = id.toString();
            // The representation class always resolves to this type, even if javaTypes is never
            // called.
            javaTypes.add(representation);
            // The default normalization is a checked cast, so a value of another class throws
            // ClassCastException.
            normalize = value -> (T) representation.cast(value);
        }

        /** Adds Java input classes that resolve to this type. */
        public Builder<T> javaTypes(Class<?>... types) {
            // Null classes are rejected, and classes already added collapse into one entry of the
            // set.
            for (var type : types) javaTypes.add(Objects.requireNonNull(type));
            return this;
        }
        /** Sets the independent schema version. */
        public Builder<T> version(int value) {
            if (value < 1) throw new IllegalArgumentException("GUI value schema version must be positive");
            version = value; return this;
        }
        /** Sets the description. */
        public Builder<T> description(String value) { description = Objects.requireNonNull(value); return this; }
        /** Controls whether this type participates in bindings. */
        public Builder<T> bindable(boolean value) { bindable = value; return this; }
        /** Controls whether most-specific subtype fallback is permitted. */
        public Builder<T> subtypes(boolean value) { subtypes = value; return this; }
        /** Replaces the Java-to-representation normalization function. */
        public Builder<T> normalize(Function<Object, T> value) { normalize = Objects.requireNonNull(value); return this; }
        /** Replaces the registry-aware snapshot operation. */
        public Builder<T> copy(BiFunction<RegistryAccess, T, T> value) { copy = Objects.requireNonNull(value); return this; }
        /** Declares the representation immutable and safe to share. */
        public Builder<T> immutable() { return copy((registries, value) -> value); }
        /** Replaces the equality used to compare values. */
        public Builder<T> equality(BiPredicate<T, T> value) { equality = Objects.requireNonNull(value); return this; }
        /** Replaces the validation applied after type normalization. */
        public Builder<T> validate(Predicate<T> value) { valid = Objects.requireNonNull(value); return this; }
        /** Builds the immutable descriptor. */
        public ValueType<T> build() { return new ValueType<>(this); }
    }
}
