// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.action.recipe.ActionAddRecipe: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.action.recipe;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.action.base.IAction;
import com.blamejared.crafttweaker.api.recipe.manager.base.IRecipeManager;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Adds a script recipe to the recipes scripts have added. */
public class ActionAddRecipe<T extends Recipe<?>> implements IAction {
    private final IRecipeManager<? super T> manager;
    private final RecipeHolder<T> recipe;

    public ActionAddRecipe(IRecipeManager<? super T> manager, RecipeHolder<T> recipe) {
        this.manager = manager;
        this.recipe = recipe;
    }

    public RecipeHolder<T> getRecipe() {
        return recipe;
    }

    @Override
    public void apply() {
        CraftTweakerAPI.addRecipe(recipe);
    }

    @Override
    public String describe() {
        return "Adding recipe " + recipe.id() + " of type " + manager.getRecipeType();
    }
}
