// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.item.IItemStack: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.item;

import com.blamejared.crafttweaker.api.ingredient.IIngredient;

import net.minecraft.world.item.ItemStack;

/** A script item stack over a vanilla stack. */
public interface IItemStack extends IIngredient {
    ItemStack getInternal();

    /** A stack is an ingredient of its own count. */
    @Override
    default com.blamejared.crafttweaker.api.ingredient.type.IIngredientWithAmount asIIngredientWithAmount() {
        return new com.blamejared.crafttweaker.api.ingredient.type.IIngredientWithAmount(this, getInternal().getCount());
    }

    static IItemStack of(ItemStack stack) {
        return new MCItemStack(stack);
    }
}
