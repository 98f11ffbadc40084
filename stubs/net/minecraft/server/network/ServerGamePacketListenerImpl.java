// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only the members MMDLib calls, written from its callers.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A player's connection, with the payload channels its client negotiated. */
public class ServerGamePacketListenerImpl {
    private final Set<CustomPacketPayload.Type<?>> channels;

    public ServerGamePacketListenerImpl(Set<CustomPacketPayload.Type<?>> channels) {
        this.channels = Set.copyOf(channels);
    }

    /** NeoForge: whether the client accepts payloads of {@code type}. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type); }
}
