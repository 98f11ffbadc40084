// Stand-in for JEI's mezz.jei.api.recipe.RecipeIngredientRole: only the members MMDLib calls, written from its callers.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CATALYST, RENDER_ONLY
}
