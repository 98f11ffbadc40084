// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.plugin.IRecipeComponentRegistrationHandler: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.plugin;

import com.blamejared.crafttweaker.api.recipe.component.IRecipeComponent;

public interface IRecipeComponentRegistrationHandler {
    void registerRecipeComponent(IRecipeComponent<?> component);
}
