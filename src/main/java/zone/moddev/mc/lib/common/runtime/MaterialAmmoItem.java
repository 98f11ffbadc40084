/*
 * Defines an arrow item tied to a material. When fired, it creates a MaterialProjectile of the
 * supplied entity type with a base damage derived from the material's stats. The type supplier is
 * read only when an arrow is created, so it may point at an entry that is registered later.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import zone.moddev.mc.lib.common.types.MMDMaterial;

public final class MaterialAmmoItem extends ArrowItem implements MaterialBacked {
    private final MMDMaterial material;
    /**
     * Resolved on each createArrow call, not at construction.
     */
    private final Supplier<EntityType<MaterialProjectile>> type;

    public MaterialAmmoItem(MMDMaterial material, Supplier<EntityType<MaterialProjectile>> type, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    @Override
    public MMDMaterial material() {
        return material;
    }

    @Override
    public AbstractArrow createArrow(Level level, ItemStack stack, LivingEntity shooter, @Nullable ItemStack weapon) {
        var projectile = new MaterialProjectile(type.get(), level, shooter, stack, weapon);
        // For example, a material whose base attack damage is 3 yields arrows with a base damage
        // of 4.0.
        projectile.setBaseDamage(1.0F + new MaterialStats(material).baseAttackDamage());
        return projectile;
    }
}
