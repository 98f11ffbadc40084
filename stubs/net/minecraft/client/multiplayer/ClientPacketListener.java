// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only the members MMDLib calls, written from its callers.
package net.minecraft.client.multiplayer;

/** The client's connection to a server; only its identity matters to callers. */
public class ClientPacketListener {
}
