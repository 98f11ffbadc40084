// Stand-in for Minecraft's net.minecraft.world.item.ShearsItem: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Item.Properties properties) {
        super(properties);
    }
}
