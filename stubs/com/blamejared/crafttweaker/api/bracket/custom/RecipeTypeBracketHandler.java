// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.bracket.custom.RecipeTypeBracketHandler: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.bracket.custom;

import com.blamejared.crafttweaker.api.recipe.manager.base.IRecipeManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/** The recipe manager of each recipe type, made on first use. */
public final class RecipeTypeBracketHandler {
    private static final Map<RecipeType<?>, IRecipeManager<?>> MANAGERS = new HashMap<>();

    private RecipeTypeBracketHandler() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized IRecipeManager<Recipe<?>> getOrDefault(RecipeType<?> type) {
        return (IRecipeManager<Recipe<?>>) MANAGERS.computeIfAbsent(type, key -> {
            RecipeType<Recipe<?>> recipes = (RecipeType<Recipe<?>>) key;
            return (IRecipeManager<Recipe<?>>) () -> recipes;
        });
    }
}
