/*
 * Describes one synchronized component field: an id, a version, a stream codec, a byte limit, an
 * initial value supplier and a validity predicate. It converts values to and from
 * ElementStateValue bytes under those limits. Both directions pass the value through the null and
 * predicate check, and fingerprint summarizes the id, version and limit.
 */
package zone.moddev.mc.lib.gui.runtime.component;

import io.netty.buffer.Unpooled;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.sync.ElementStateValue;

/**
 * Versioned, bounded synchronization contract for one piece of component state.
 */
public record ComponentSync<T>(ResourceLocation id, int version,
                               StreamCodec<RegistryFriendlyByteBuf, T> codec, int maxBytes, Supplier<T> initial,
                               Predicate<T> valid) {
    public ComponentSync {
        Objects.requireNonNull(id);
        Objects.requireNonNull(codec);
        Objects.requireNonNull(initial);
        Objects.requireNonNull(valid);
        // The version must be positive and the limit must lie in 1..65536 bytes.
        if (version < 1 || maxBytes < 1 || maxBytes > 65536) {
            throw new IllegalArgumentException("Invalid component field limits: " + id);
        }
    }

    public ComponentSync(final ResourceLocation id,final int version,
              final StreamCodec<RegistryFriendlyByteBuf, T> codec,
              final int maxBytes,final Supplier<T> initial) {
        this(id, version, codec, maxBytes, initial, value -> true);
    }

    private T checked(final T value) {
        if (value == null || !this.valid.test(value)) {
            throw new IllegalArgumentException("Invalid component state: " + this.id);
        }
        return value;
    }

    public ElementStateValue encode(final RegistryAccess registries, final T value) {
        this.checked(value);
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(Math.min(64, this.maxBytes), this.maxBytes), registries);
        try {
            this.codec.encode(buffer, value);
            final byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return new ElementStateValue(bytes);
        } finally {
            buffer.release();
        }
    }

    public T decode(final RegistryAccess registries, final ElementStateValue value) {
        // Size is checked before any decoding, and the byte array is wrapped rather than copied.
        if (value.size() > this.maxBytes) {
            throw new IllegalArgumentException("Component state exceeds limit: " + this.id);
        }
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.wrappedBuffer(value.data()), registries);
        try {
            final T result = this.checked(this.codec.decode(buffer));
            // Bytes left after the codec returns are rejected, so one value must use up the whole
            // buffer.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing component state data: " + this.id);
            return result;
        } finally {
            buffer.release();
        }
    }

    public String fingerprint() {
        // Codec, initial value and predicate are not part of this string; version 2 with a limit
        // of 256 yields the id followed by /2/256.
        return this.id + "/" + this.version + "/" + this.maxBytes;
    }
}
