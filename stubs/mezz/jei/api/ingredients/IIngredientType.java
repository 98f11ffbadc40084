// Stand-in for JEI's mezz.jei.api.ingredients.IIngredientType: only the members MMDLib calls, written from its callers.
package mezz.jei.api.ingredients;

/** A kind of ingredient JEI shows, by its class. */
@FunctionalInterface
public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
