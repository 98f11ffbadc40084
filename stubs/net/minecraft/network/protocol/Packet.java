// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: only the members MMDLib calls, written from its callers.
package net.minecraft.network.protocol;

/** A message sent over the connection, handled by a listener of type T. */
public interface Packet<T> {
}
