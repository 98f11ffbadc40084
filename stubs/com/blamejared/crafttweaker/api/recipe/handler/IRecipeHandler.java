// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.recipe.handler.IRecipeHandler: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.recipe.handler;

import com.blamejared.crafttweaker.api.recipe.component.IDecomposedRecipe;
import com.blamejared.crafttweaker.api.recipe.manager.base.IRecipeManager;

import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Dumps, compares, decomposes and recomposes the recipes of one class. */
public interface IRecipeHandler<T extends Recipe<?>> {
    String dumpToCommandString(IRecipeManager<? super T> manager, RegistryAccess registryAccess, RecipeHolder<T> recipe);

    <U extends Recipe<?>> boolean doesConflict(IRecipeManager<? super T> manager, T first, U second);

    Optional<IDecomposedRecipe> decompose(IRecipeManager<? super T> manager, RegistryAccess registryAccess, T recipe);

    Optional<T> recompose(IRecipeManager<? super T> manager, RegistryAccess registryAccess, IDecomposedRecipe recipe);
}
