// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: only the members MMDLib calls, written from its callers.
package net.minecraft.network.protocol.game;

/** The client side of the game connection. */
public interface ClientGamePacketListener {
}
