// Stand-in for Minecraft's net.minecraft.world.item.DoubleHighBlockItem: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class DoubleHighBlockItem extends BlockItem {
    public DoubleHighBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
