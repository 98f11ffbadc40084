// Stand-in for Minecraft's net.minecraft.world.item.FishingRodItem: use casts a FishingHook, the next use reels it in.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.fishing != null) {
            if (!level.isClientSide) stack.hurtAndBreak(player.fishing.retrieve(stack), player, LivingEntity.getSlotForHand(hand));
        } else if (!level.isClientSide) {
            level.addFreshEntity(new FishingHook(player, level));
        }
        // Unlike Minecraft, which plays cast and retrieve sounds and returns sided success, this
        // stub plays no sound and gives consume on both sides.
        return InteractionResultHolder.consume(stack);
    }
}
