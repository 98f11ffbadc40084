// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.WoodType: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

public record WoodType(String name, BlockSetType setType) {
    public static final WoodType OAK = new WoodType("oak", BlockSetType.OAK);
}
