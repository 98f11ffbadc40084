// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Half: whether stairs or a trapdoor sit high or low.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP,
    BOTTOM
}
