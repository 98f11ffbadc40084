// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** The square border around the world's centre, at the game's default size. */
public class WorldBorder {
    private final double minX = -2.9999984E7;
    private final double maxX = 2.9999984E7;
    private final double minZ = -2.9999984E7;
    private final double maxZ = 2.9999984E7;

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > minX && pos.getX() < maxX && pos.getZ() + 1 > minZ && pos.getZ() < maxZ;
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > minX && box.minX < maxX && box.maxZ > minZ && box.minZ < maxZ;
    }
}
