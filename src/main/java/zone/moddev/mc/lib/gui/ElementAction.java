/*
 * Defines a typed client-to-server element interaction: a payload codec, a byte limit and a server
 * handler. The client encodes a payload within the limit. On the server, dispatch decodes it
 * strictly, checks that the target element is enabled for the player and then runs the handler.
 */
package zone.moddev.mc.lib.gui;

import io.netty.buffer.Unpooled;

import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.runtime.MachineMenu;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;

/** Reusable, byte-bounded interaction contract for {@link Element}s. */
@SuppressWarnings("unused")
public class ElementAction<T> {
	/**
	 * Upper bound for any action's byte limit; the constructor rejects limits outside 1 to 4096.
	 */
	public static final int MAX_BYTES = 4096;
	private final ResourceLocation id;
	private final StreamCodec<RegistryFriendlyByteBuf, T> codec;
	private final int maxBytes;
	private final BiPredicate<Context, T> handler;

	public ElementAction(final ResourceLocation id, final StreamCodec<RegistryFriendlyByteBuf, T> codec,
	                     final int maxBytes, final BiPredicate<Context, T> handler) {
		this.id = Objects.requireNonNull(id);
		this.codec = Objects.requireNonNull(codec);
		this.handler = Objects.requireNonNull(handler);
		if (maxBytes < 1 || maxBytes > MAX_BYTES) throw new IllegalArgumentException("Element action limit must be 1..4096 bytes");
		this.maxBytes = maxBytes;
	}

	public final ResourceLocation id() {return id;}
	public final StreamCodec<RegistryFriendlyByteBuf, T> codec() {return codec;}
	public final int maxBytes() {return maxBytes;}

	public record Context(ServerPlayer player, MachineMenu menu, Element element) {}

	public boolean execute(final Context context, final T payload) {
		// A block entity that is not a screen host gives a null host to the enabled check.
		final var host = context.menu().blockEntity instanceof ScreenHost screenHost ? screenHost : null;
		if (!context.element().serverEnabled(host, context.player())) return false;
		return handler.test(context, payload);
	}

	public byte[] encode(final RegistryAccess registries, final T payload) {
		// The buffer's maximum capacity is the byte limit, so an oversized payload fails while
		// encoding instead of producing bytes that decode would reject; the buffer is released in
		// every case.
		final var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(Math.min(64, maxBytes), maxBytes), registries);
		try {
			codec.encode(buffer, payload);
			final byte[] bytes = new byte[buffer.readableBytes()];
			buffer.readBytes(bytes);
			return bytes;
		} finally {
			buffer.release();
		}
	}

	public T decode(final RegistryAccess registries, final byte[] encoded) {
		// Size is checked before decoding, so oversized input is refused without parsing.
		if (encoded.length > maxBytes) throw new IllegalArgumentException("Element action is too large");
		final var buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(encoded), registries);
		try {
			final T payload = Objects.requireNonNull(codec.decode(buffer));
			// Leftover bytes mean the payload does not match the codec exactly, so they are
			// rejected.
			if (buffer.isReadable()) throw new IllegalArgumentException("Trailing element action data");
			return payload;
		} finally {
			buffer.release();
		}
	}

	/** Decodes a client submission and runs the server handler. Malformed data is rejected. */
	public boolean dispatch(final Context context, final byte[] encoded) {
		final T payload;
		try {
			payload = decode(context.player().registryAccess(), encoded);
		} catch (RuntimeException malformed) {
			return false;
		}
		return execute(context, payload);
	}
}
