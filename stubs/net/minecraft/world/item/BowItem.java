// Stand-in for Minecraft's net.minecraft.world.item.BowItem: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
