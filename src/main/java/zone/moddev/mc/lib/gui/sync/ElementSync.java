/*
 * Defines one typed synchronized field: its id, a StreamCodec, a per-value byte limit, an
 * initial-value function, how a new value is derived during sampling, a validator, and two flags.
 * Every value that passes through initial, sample, encode or decode goes through checked, which
 * rejects null and values the validator refuses. Encoding writes into a buffer that cannot grow
 * past maxBytes. Decoding rejects input that is too long and any leftover bytes. Instances come
 * only from field(...) and its Builder.
 */
package zone.moddev.mc.lib.gui.sync;

import io.netty.buffer.Unpooled;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import zone.moddev.mc.lib.gui.model.Element;

/**
 * A typed runtime value owned by one GUI element.
 *
 * <p>Values are encoded through {@code RegistryFriendlyByteBuf} and are bounded by
 * {@link #maxBytes()}.</p>
 */
public final class ElementSync<T> {
    /** Hard per-value limit. */
    public static final int MAX_BYTES = 64 * 1024;

    /** Server-side data available while sampling one element. */
    public record Source(Element element, BlockEntity machine, Player viewer) {}

    private final ResourceLocation id;
    private final StreamCodec<RegistryFriendlyByteBuf, T> codec;
    /**
     * Per-field byte limit, from 1 to MAX_BYTES, enforced by both encode and decode.
     */
    private final int maxBytes;
    private final Function<Element, T> initial;
    private final BiFunction<Source, T, T> sample;
    /**
     * When set, current takes precedence over sample.
     */
    private final Function<Source, T> current;
    private final boolean immutable;
    private final BiPredicate<Element, T> valid;
    private final boolean layout;

    private ElementSync(Builder<T> builder) {
        this.id = builder.id;
        this.codec = builder.codec;
        this.maxBytes = builder.maxBytes;
        this.initial = builder.initial;
        this.sample = builder.sample;
        this.current = builder.current;
        this.immutable = builder.immutable;
        this.valid = builder.valid;
        this.layout = builder.layout;
    }

    public ResourceLocation id() { return id; }
    public int maxBytes() { return maxBytes; }
    public boolean affectsLayout() { return layout; }

    /** Declared fallback used before the first server sample arrives. */
    public T initial(Element element) { return checked(element, initial.apply(element)); }

    /**
     * Uses current when present. Otherwise it passes the previous value, read lazily from the
     * supplier, to sample. With the default sampler, a field keeps its stored value unchanged.
     */
    T sample(Source source, Supplier<T> previous) {
        return checked(source.element(), current != null
                ? current.apply(source) : sample.apply(source, previous.get()));
    }

    boolean immutable() { return immutable; }

    private T checked(Element element, T value) {
        // Null is always rejected before the validator runs.
        if (value == null || !valid.test(element, value)) {
            throw new IllegalArgumentException("Invalid element state: " + id);
        }
        return value;
    }

    /** Encodes the field and enforces both its declared and global byte limits. */
    public ElementStateValue encode(RegistryAccess registryAccess, Element element, T value) {
        T checkedValue = checked(element, value);
        // The buffer starts at min(64, maxBytes) and cannot grow past maxBytes, so a value that is
        // too large fails while the codec writes. Example: with maxBytes 16, both the initial
        // capacity and the maximum are 16.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(Math.min(64, maxBytes), maxBytes), registryAccess);
        try {
            codec.encode(buffer, checkedValue);
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            // ElementStateValue also enforces the global MAX_BYTES, which maxBytes never exceeds.
            return new ElementStateValue(bytes);
        } finally {
            // Released in finally, so a codec failure does not leak the buffer.
            buffer.release();
        }
    }

    /** Decodes an envelope and rejects trailing or semantically invalid data. */
    public T decode(RegistryAccess registryAccess, Element element, ElementStateValue encoded) {
        // Checked before any bytes are read, so data that is too long never reaches the codec.
        if (encoded.size() > maxBytes) {
            throw new IllegalArgumentException("Element state exceeds limit: " + id);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.wrappedBuffer(encoded.data()), registryAccess);
        try {
            // The validator runs before the trailing-data check, so a value that is both invalid
            // and followed by extra bytes reports the invalid state.
            T value = checked(element, codec.decode(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing element state data: " + id);
            return value;
        } finally {
            buffer.release();
        }
    }

    /** Starts a field definition. */
    public static <T> Builder<T> field(ResourceLocation id,
                                       StreamCodec<RegistryFriendlyByteBuf, T> codec,
                                       int maxBytes, Function<Element, T> initial) {
        return new Builder<>(id, codec, maxBytes, initial);
    }

    public static final class Builder<T> {
        private final ResourceLocation id;
        private final StreamCodec<RegistryFriendlyByteBuf, T> codec;
        private final int maxBytes;
        private final Function<Element, T> initial;
        /**
         * By default the sampler returns the previous value, so the state only changes through set
         * or apply.
         */
        private BiFunction<Source, T, T> sample = (source, previous) -> previous;
        private Function<Source, T> current;
        private boolean immutable;
        /**
         * By default every non-null value is accepted.
         */
        private BiPredicate<Element, T> valid = (element, value) -> true;
        private boolean layout;

        private Builder(ResourceLocation id, StreamCodec<RegistryFriendlyByteBuf, T> codec,
                        int maxBytes, Function<Element, T> initial) {
            this.id = Objects.requireNonNull(id);
            this.codec = Objects.requireNonNull(codec);
            this.initial = Objects.requireNonNull(initial);
            // Builder creation fails outside 1..MAX_BYTES, for example 0 or 65,537.
            if (maxBytes < 1 || maxBytes > MAX_BYTES) {
                throw new IllegalArgumentException("Element state limit must be 1..65536 bytes");
            }
            this.maxBytes = maxBytes;
        }

        /** Derives the state from the sampling source and the previous value. */
        public Builder<T> sample(BiFunction<Source, T, T> sampler) {
            // Clears current so that this two-argument sampler is the one used.
            this.sample = Objects.requireNonNull(sampler); this.current = null; return this;
        }

        /** Publishes fresh state without exposing the previously encoded value. */
        public Builder<T> sample(Function<Source, T> sampler) {
            // Overrides any two-argument sampler, because sampling checks current first; a later
            // call of the other overload undoes this.
            this.current = Objects.requireNonNull(sampler); return this;
        }

        /** Declares that equal owner values need not be decoded or re-encoded. */
        public Builder<T> immutable() { this.immutable = true; return this; }

        /** Provides one semantic validator for local writes and server updates. */
        public Builder<T> validate(BiPredicate<Element, T> validator) {
            this.valid = Objects.requireNonNull(validator); return this;
        }

        /** Declares that changing the field changes the screen layout. */
        public Builder<T> affectsLayout() { this.layout = true; return this; }

        /**
         * The constructor copies every builder setting into final fields, so changing the builder
         * afterwards does not affect a built field.
         */
        public ElementSync<T> build() { return new ElementSync<>(this); }
    }
}
