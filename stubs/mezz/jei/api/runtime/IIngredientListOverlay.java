// Stand-in for JEI's mezz.jei.api.runtime.IIngredientListOverlay: only the members MMDLib calls, written from its callers.
package mezz.jei.api.runtime;

public interface IIngredientListOverlay {
    /** Whether the ingredient list is showing. */
    boolean isListDisplayed();
}
