// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotView: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.ingredient;

/** One slot of a displayed recipe. */
public interface IRecipeSlotView {
}
