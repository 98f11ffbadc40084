/*
 * Adapts a material to the vanilla tool Tier interface. Durability, speed, attack bonus and
 * enchantability come from a new MaterialStats on each call, while the incorrect-drops tag and the
 * repair ingredient are given by the caller. The repair supplier is resolved only when the game
 * asks for it.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.function.Supplier;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

import zone.moddev.mc.lib.common.types.MMDMaterial;

/** A tool tier whose numbers come from the material's stats; {@code uses} above 0 stands for the durability. */
public record MaterialToolTier(MMDMaterial material, TagKey<Block> incorrect, Supplier<Ingredient> repair, int uses)
        implements Tier {
    public MaterialToolTier(MMDMaterial material, TagKey<Block> incorrect, Supplier<Ingredient> repair) {
        this(material, incorrect, repair, 0);
    }

    @Override
    public int getUses() {
        // A positive uses wins; 0 or less falls back to the stats, e.g. strength 8 gives round(32
        // × 8) = 256 unless tool_durability is set.
        return uses > 0 ? uses : new MaterialStats(material).toolDurability();
    }

    @Override
    public float getSpeed() {
        return new MaterialStats(material).toolEfficiency();
    }

    @Override
    public float getAttackDamageBonus() {
        return new MaterialStats(material).baseAttackDamage();
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return incorrect;
    }

    @Override
    public int getEnchantmentValue() {
        return new MaterialStats(material).enchantability();
    }

    @Override
    public Ingredient getRepairIngredient() {
        return repair.get();
    }
}
