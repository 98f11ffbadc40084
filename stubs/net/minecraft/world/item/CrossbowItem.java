// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: charged over 25 ticks (loading one ammo), then shot by the next use.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;

public class CrossbowItem extends ProjectileWeaponItem {
    private static final int CHARGE_DURATION = 25;

    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    public static int getChargeDuration(ItemStack stack, LivingEntity entity) {
        // The game shortens this with the Quick Charge enchantment; here it is always 25 ticks,
        // whatever the stack or entity.
        return CHARGE_DURATION;
    }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
        return charged != null && !charged.items().isEmpty();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isCharged(stack)) {
            ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
            stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
            if (!level.isClientSide) shoot(level, player, hand, stack, charged.items(), 3.15F);
            return InteractionResultHolder.consume(stack);
        }
        if (player.getProjectile(stack).isEmpty()) return new InteractionResultHolder<>(net.minecraft.world.InteractionResult.FAIL, stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        int charge = getUseDuration(stack, entity) - timeLeft;
        if (charge < CHARGE_DURATION || isCharged(stack) || !(entity instanceof Player player)) return;
        ItemStack ammo = draw(stack, player.getProjectile(stack), player);
        // Only one ammo is loaded, where the game loads three with Multishot.
        if (!ammo.isEmpty()) stack.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(java.util.List.of(ammo)));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return CHARGE_DURATION + 3;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }
}
