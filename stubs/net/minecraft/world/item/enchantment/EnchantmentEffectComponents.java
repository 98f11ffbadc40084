// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentEffectComponents: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;

public class EnchantmentEffectComponents {
    /** Marks enchantments that stop armor from being taken off (vanilla's value is a Unit; a flag here). */
    public static final DataComponentType<Boolean> PREVENT_ARMOR_CHANGE = DataComponentType.<Boolean>builder().persistent(Codec.BOOL).build();
}
