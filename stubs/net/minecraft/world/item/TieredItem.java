// Stand-in for Minecraft's net.minecraft.world.item.TieredItem: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item;

/**
 * Vanilla also gives the tier's getEnchantmentValue here.
 */
public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.durability(tier.getUses()));
        this.tier = tier;
    }

    @Override
    public boolean isValidRepairItem(ItemStack damaged, ItemStack ingredient) {
        return tier.getRepairIngredient().test(ingredient) || super.isValidRepairItem(damaged, ingredient);
    }
}
