// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotsView: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.ingredient;

/** The slots of a displayed recipe. */
public interface IRecipeSlotsView {
}
