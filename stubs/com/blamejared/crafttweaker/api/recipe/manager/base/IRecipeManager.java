// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.recipe.manager.base.IRecipeManager: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.recipe.manager.base;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

/** The script-side manager of one recipe type. */
public interface IRecipeManager<T extends Recipe<?>> {
    RecipeType<T> getRecipeType();

    /** A script recipe name as an id in the {@code crafttweaker} namespace. */
    default ResourceLocation fixRecipeId(String name) {
        return ResourceLocation.fromNamespaceAndPath("crafttweaker", name);
    }

    default RecipeHolder<T> createHolder(ResourceLocation id, T recipe) {
        return new RecipeHolder<>(id, recipe);
    }
}
