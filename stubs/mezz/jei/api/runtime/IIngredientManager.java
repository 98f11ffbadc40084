// Stand-in for JEI's mezz.jei.api.runtime.IIngredientManager: only the members MMDLib calls, written from its callers.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;

public interface IIngredientManager {
    <V> IIngredientRenderer<V> getIngredientRenderer(IIngredientType<V> type);
}
