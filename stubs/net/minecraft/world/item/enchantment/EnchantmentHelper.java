// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** Whether an enchantment on the stack carries the effect; the stand-in has no enchantments, so none does. */
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        return false;
    }
}
