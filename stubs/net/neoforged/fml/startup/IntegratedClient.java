// Stand-in for the client half of an integrated game: Minecraft's client tick and the ClientPacketListener's handling of
// block updates. The server's changed blocks (sendBlockUpdated) are sent at the end of its tick, as ChunkHolder's
// broadcastChanges does, into the client's level: the block state, then the block entity's update packet. Then the client
// ticks: ClientTickEvent.Pre, the client level (its block entity tickers), the sound manager, ClientTickEvent.Post.
package net.neoforged.fml.startup;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class IntegratedClient {
    private static ServerLevel server;
    private static final Set<BlockPos> CHANGED = new LinkedHashSet<>();

    private IntegratedClient() {
    }

    /** The client joins the server's level: Minecraft's level becomes its client copy (unless one is set). */
    static void connect(ServerLevel level) {
        server = level;
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) minecraft.level = new ClientLevel(level.dimension(), level.registryAccess(), level.getRecipeManager());
    }

    /** ServerLevel.sendBlockUpdated: the block is sent to the client at the end of the tick. */
    public static void blockChanged(ServerLevel level, BlockPos pos) {
        if (level == server) CHANGED.add(pos.immutable());
    }

    /** After each server tick: the changes are sent, then the client ticks once. */
    public static void serverTicked() {
        var minecraft = Minecraft.getInstance();
        ClientLevel client = minecraft.level;
        if (server == null || client == null) return;
        for (BlockPos pos : List.copyOf(CHANGED)) {
            client.setBlock(pos, server.getBlockState(pos), Block.UPDATE_CLIENTS);
            var entity = server.getBlockEntity(pos);
            if (entity != null && entity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet
                    && client.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.BlockEntity mirror)
                mirror.handleUpdateTag(packet.getTag(), client.registryAccess());
        }
        CHANGED.clear();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        client.tick(() -> true);
        minecraft.getSoundManager().tick(minecraft.isPaused());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
