// Stand-in for NeoForge's net.neoforged.neoforge.common.util.BlockSnapshot: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The block state at a position, captured before a change. */
public final class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos) {
        return new BlockSnapshot(level, pos, level.getBlockState(pos));
    }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    /** The captured (replaced) state. */
    public BlockState getState() { return state; }
    /** The state now in the level. */
    public BlockState getCurrentState() { return level.getBlockState(pos); }
}
