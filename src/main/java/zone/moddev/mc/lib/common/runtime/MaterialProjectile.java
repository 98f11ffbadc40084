/*
 * An arrow entity for a material whose pickup item is found by the entity type's own registry ID,
 * so the ammo item must be registered under the same ID as its entity type. One constructor serves
 * the entity factory, the other firing from a shooter.
 */
package zone.moddev.mc.lib.common.runtime;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An arrow or bolt of a material; its ammo item shares the entity type's ID. */
public class MaterialProjectile extends AbstractArrow {
    public MaterialProjectile(EntityType<? extends MaterialProjectile> type, Level level) {
        super(type, level);
    }

    public MaterialProjectile(EntityType<? extends MaterialProjectile> type, Level level, LivingEntity shooter,
                              ItemStack ammo, @Nullable ItemStack weapon) {
        super(type, shooter, level, ammo, weapon);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        // Maps the entity type's key straight onto the item registry: an entity type
        // example:copper_arrow returns one example:copper_arrow item.
        return new ItemStack(BuiltInRegistries.ITEM.get(BuiltInRegistries.ENTITY_TYPE.getKey(getType())));
    }
}
