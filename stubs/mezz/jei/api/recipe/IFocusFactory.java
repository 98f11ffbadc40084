// Stand-in for JEI's mezz.jei.api.recipe.IFocusFactory: only the members MMDLib calls, written from its callers.
package mezz.jei.api.recipe;

/** Makes foci for a recipe view. */
public interface IFocusFactory {
}
