// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.plugin.IRecipeHandlerRegistrationHandler: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.plugin;

import com.blamejared.crafttweaker.api.recipe.handler.IRecipeHandler;

import net.minecraft.world.item.crafting.Recipe;

public interface IRecipeHandlerRegistrationHandler {
    <T extends Recipe<?>> void registerRecipeHandler(Class<? extends T> recipeClass, IRecipeHandler<T> handler);
}
