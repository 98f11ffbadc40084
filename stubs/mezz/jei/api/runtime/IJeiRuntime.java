// Stand-in for JEI's mezz.jei.api.runtime.IJeiRuntime: only the members MMDLib calls, written from its callers.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IRecipesGui getRecipesGui();

    IIngredientListOverlay getIngredientListOverlay();
}
