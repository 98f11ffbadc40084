// Stand-in for JEI's mezz.jei.api.runtime.IRecipesGui: only the members MMDLib calls, written from its callers.
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

public interface IRecipesGui {
    /** Opens the recipes view on these categories. */
    void showTypes(List<RecipeType<?>> types);
}
