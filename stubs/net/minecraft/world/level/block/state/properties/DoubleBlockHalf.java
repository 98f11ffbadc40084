// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: the half of a two-block-high block.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public enum DoubleBlockHalf {
    UPPER,
    LOWER;

    /** The direction from this half to the other. */
    public Direction getDirectionToOther() { return this == LOWER ? Direction.UP : Direction.DOWN; }
}
