// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem: what bows and crossbows share when they shoot.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

public abstract class ProjectileWeaponItem extends Item {
    protected ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    /** One ammo from the stack (a creative player's is a copy). */
    protected static ItemStack draw(ItemStack weapon, ItemStack ammo, LivingEntity shooter) {
        if (ammo.isEmpty()) return ItemStack.EMPTY;
        return shooter instanceof Player player && player.isCreative() ? ammo.copyWithCount(1) : ammo.split(1);
    }

    /** Each ammo's arrow (made by its ArrowItem) flies off along the shooter's view; the weapon loses 1 per shot. */
    protected void shoot(Level level, LivingEntity shooter, InteractionHand hand, ItemStack weapon, List<ItemStack> ammo, float velocity) {
        for (ItemStack stack : ammo) {
            ArrowItem item = stack.getItem() instanceof ArrowItem arrow ? arrow : (ArrowItem) Items.ARROW;
            AbstractArrow arrow = item.createArrow(level, stack, shooter, weapon);
            arrow.setDeltaMovement(shooter.getViewVector(1.0F).scale(velocity));
            level.addFreshEntity(arrow);
            weapon.hurtAndBreak(1, shooter, LivingEntity.getSlotForHand(hand));
        }
    }
}
