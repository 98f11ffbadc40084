// Stand-in for JEI's mezz.jei.api.ingredients.ITypedIngredient: only the members MMDLib calls, written from its callers.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();
}
