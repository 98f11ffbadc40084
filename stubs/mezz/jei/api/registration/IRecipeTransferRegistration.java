// Stand-in for JEI's mezz.jei.api.registration.IRecipeTransferRegistration: only the members MMDLib calls, written from its callers.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;

public interface IRecipeTransferRegistration {
    IRecipeTransferHandlerHelper getTransferHelper();

    void addUniversalRecipeTransferHandler(IUniversalRecipeTransferHandler<?> handler);
}
