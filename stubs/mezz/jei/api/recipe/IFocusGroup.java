// Stand-in for JEI's mezz.jei.api.recipe.IFocusGroup: only the members MMDLib calls, written from its callers.
package mezz.jei.api.recipe;

/** The ingredients a recipe view is focused on. */
public interface IFocusGroup {
}
