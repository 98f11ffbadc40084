// Stand-in for JEI's mezz.jei.api.registration.IRecipeRegistration: only the members MMDLib calls, written from its callers.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

public interface IRecipeRegistration {
    <T> void addRecipes(RecipeType<T> type, List<T> recipes);
}
