// Stand-in for JEI's mezz.jei.api.helpers.IJeiHelpers: only the members MMDLib calls, written from its callers.
package mezz.jei.api.helpers;

import mezz.jei.api.runtime.IIngredientManager;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();

    IIngredientManager getIngredientManager();
}
