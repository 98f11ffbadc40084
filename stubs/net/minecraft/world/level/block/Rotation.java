// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** Clockwise quarter turns (seen from above), in order. */
public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) return direction;
        return Direction.from2DDataValue((direction.get2DDataValue() + ordinal()) % 4);
    }
}
