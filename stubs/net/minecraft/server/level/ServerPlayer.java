// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only the members MMDLib calls, written from its callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, BlockPos pos, float yRot) {
        super(level, pos, yRot);
    }
}
