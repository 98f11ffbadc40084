// Stand-in for JEI's mezz.jei.api.gui.builder.IRecipeLayoutBuilder: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {
    /** A slot at {@code x, y} of the recipe area. */
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);

    default IRecipeSlotBuilder addInputSlot(int x, int y) {
        return addSlot(RecipeIngredientRole.INPUT, x, y);
    }

    default IRecipeSlotBuilder addOutputSlot(int x, int y) {
        return addSlot(RecipeIngredientRole.OUTPUT, x, y);
    }

    /** Ingredients of the recipe that no slot shows, still found by lookups. */
    IIngredientAcceptor<?> addInvisibleIngredients(RecipeIngredientRole role);
}
