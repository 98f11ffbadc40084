// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.item.MCItemStack: the IItemStack that IItemStack.of returns.
package com.blamejared.crafttweaker.api.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class MCItemStack implements IItemStack {
    private final ItemStack internal;

    public MCItemStack(ItemStack internal) {
        this.internal = internal;
    }

    @Override
    public ItemStack getInternal() {
        return internal;
    }

    @Override
    public Ingredient asVanillaIngredient() {
        return internal.isEmpty() ? Ingredient.EMPTY : Ingredient.of(internal);
    }

    /** {@code <item:id>}, followed by {@code * count} when the count is not 1. */
    @Override
    public String getCommandString() {
        // Only the id and count go into this string; CraftTweaker's own MCItemStack also writes
        // the stack's components or tag into it.
        String item = "<item:" + BuiltInRegistries.ITEM.getKey(internal.getItem()) + ">";
        return internal.getCount() == 1 ? item : item + " * " + internal.getCount();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MCItemStack stack && ItemStack.matches(internal, stack.internal);
    }

    @Override
    public int hashCode() {
        return getCommandString().hashCode();
    }

    @Override
    public String toString() {
        return getCommandString();
    }
}
