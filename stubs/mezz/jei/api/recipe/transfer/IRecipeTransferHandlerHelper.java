// Stand-in for JEI's mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper: only the members MMDLib calls, written from its callers.
package mezz.jei.api.recipe.transfer;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createInternalError();

    /** The standard slot-moving handler for the info. */
    <C extends AbstractContainerMenu, R> IRecipeTransferHandler<C, R> createUnregisteredRecipeTransferHandler(
            IRecipeTransferInfo<C, R> info);
}
