// Stand-in for Minecraft's net.minecraft.world.Containers: only the members MMDLib calls, written from its callers.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            ItemEntity entity = new ItemEntity(level, x, y, z, stack.split(Math.max(1, Math.min(stack.getCount(), stack.getMaxStackSize()))));
            level.addFreshEntity(entity);
        }
    }
}
