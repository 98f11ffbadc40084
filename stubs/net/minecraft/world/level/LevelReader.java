// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockAndTintGetter {
    boolean hasChunkAt(BlockPos pos);
}
