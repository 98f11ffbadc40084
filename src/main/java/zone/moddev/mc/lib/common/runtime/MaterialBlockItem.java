/*
 * Defines a block item that reports its material and acts as fuel according to that material's
 * block_burn_time stat.
 */
package zone.moddev.mc.lib.common.runtime;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;

import zone.moddev.mc.lib.common.types.MMDMaterial;

public class MaterialBlockItem extends BlockItem implements MaterialBacked {
    private final MMDMaterial material;
    private final int burn;

    public MaterialBlockItem(Block block, Item.Properties properties, MMDMaterial material) {
        super(block, properties);
        this.material = material;
        // Read once, at construction, through MaterialStats.integer, with both remaining arguments
        // 0, so later changes to the material's stats are not seen.
        this.burn = new MaterialStats(material).integer("block_burn_time", 0, 0);
    }

    @Override
    public MMDMaterial material() {
        return material;
    }

    /**
     * Returns the same value for every stack and recipe type. A value of 0 means the item does not
     * burn.
     */
    @Override
    public int getBurnTime(ItemStack stack, RecipeType<?> recipe) {
        return burn;
    }
}
