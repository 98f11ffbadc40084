// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: the bobber a fishing rod casts; gone when reeled in.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(Player player, Level level) {
        super(EntityType.FISHING_BOBBER, level);
        setOwner(player);
        setPos(player.getX(), player.getEyePosition().y, player.getZ());
        setDeltaMovement(player.getViewVector(1.0F).scale(0.6));
        player.fishing = this;
    }

    /** Reels in: nothing is hooked in this world, so the rod loses nothing. Returns the rod damage. */
    public int retrieve(ItemStack rod) {
        discard();
        if (getOwner() instanceof Player player) player.fishing = null;
        return 0;
    }
}
