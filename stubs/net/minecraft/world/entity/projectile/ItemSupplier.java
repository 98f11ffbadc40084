// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ItemSupplier: only the members MMDLib calls, written from its callers.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

public interface ItemSupplier {
    ItemStack getItem();
}
