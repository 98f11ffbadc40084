// Stand-in for Minecraft's net.minecraft.world.item.BowItem: drawn over ticks, released to shoot the player's ammo.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) return;
        ItemStack ammo = player.getProjectile(stack);
        float power = getPowerForTime(getUseDuration(stack, entity) - timeLeft);
        if (ammo.isEmpty() || power < 0.1F || level.isClientSide) return;
        // Unlike the game, no shoot sound plays, no use statistic is awarded and NeoForge's arrow
        // loose event is not posted.
        shoot(level, player, player.getUsedItemHand(), stack, List.of(draw(stack, ammo, player)), power * 3.0F);
    }

    public static float getPowerForTime(int charge) {
        float f = charge / 20.0F;
        return Math.min(1.0F, (f * f + f * 2.0F) / 3.0F);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!player.isCreative() && player.getProjectile(stack).isEmpty()) return new InteractionResultHolder<>(net.minecraft.world.InteractionResult.FAIL, stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }
}
