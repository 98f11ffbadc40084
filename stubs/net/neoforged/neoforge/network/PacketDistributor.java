// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads. There is no connection here: sent payloads wait in {@link #SENT} for a host to deliver. */
public final class PacketDistributor {
    /** One sent payload; {@code player} is the receiving player, or null when it goes to the server. */
    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    public static final Queue<Sent> SENT = new ConcurrentLinkedQueue<>();

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        SENT.add(new Sent(null, payload));
        for (CustomPacketPayload other : payloads) SENT.add(new Sent(null, other));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        SENT.add(new Sent(player, payload));
        for (CustomPacketPayload other : payloads) SENT.add(new Sent(player, other));
    }
}
