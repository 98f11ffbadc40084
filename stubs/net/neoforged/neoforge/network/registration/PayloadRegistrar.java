// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.network.registration;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload types of one network version. */
public class PayloadRegistrar {
    /** One registered payload: its codec, handler and the direction it travels. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                               StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                               IPayloadHandler<T> handler, boolean toServer, String version) {
    }

    private final String version;
    private final Consumer<Registration<?>> sink;

    /**
     * NeoForge's constructor takes only the version; this one also takes a sink, and each
     * registration goes straight to that sink, which alone decides what happens to it.
     */
    public PayloadRegistrar(String version, Consumer<Registration<?>> sink) {
        this.version = version;
        this.sink = sink;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        sink.accept(new Registration<>(type, codec, handler, true, version));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        sink.accept(new Registration<>(type, codec, handler, false, version));
        return this;
    }
}
