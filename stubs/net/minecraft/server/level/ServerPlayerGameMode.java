// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: only the members MMDLib calls, written from its callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return player.isSpectator() ? GameType.SPECTATOR : player.isCreative() ? GameType.CREATIVE : GameType.SURVIVAL;
    }

    /** Breaks the block at {@code pos} as the player: air refuses, unbreakable blocks refuse outside creative. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        GameType mode = getGameModeForPlayer();
        if (state.isAir() || mode == GameType.SPECTATOR || !level.mayInteract(player, pos)) return false;
        if (mode != GameType.CREATIVE && state.getDestroySpeed(level, pos) < 0) return false;
        state.getBlock().playerWillDestroy(level, pos, state, player);
        return level.removeBlock(pos, false);
    }
}
