// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
