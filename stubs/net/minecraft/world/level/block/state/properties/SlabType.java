// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.SlabType: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP,
    BOTTOM,
    DOUBLE
}
