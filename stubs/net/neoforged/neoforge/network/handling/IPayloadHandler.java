// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadHandler: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
