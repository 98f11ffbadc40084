// Stand-in for Minecraft's net.minecraft.world.item.FishingRodItem: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }
}
