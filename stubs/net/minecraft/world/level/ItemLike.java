// Stand-in for Minecraft's net.minecraft.world.level.ItemLike: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
