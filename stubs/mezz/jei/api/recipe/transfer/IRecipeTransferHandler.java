// Stand-in for JEI's mezz.jei.api.recipe.transfer.IRecipeTransferHandler: only the members MMDLib calls, written from its callers.
package mezz.jei.api.recipe.transfer;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

public interface IRecipeTransferHandler<C extends AbstractContainerMenu, R> {
    /** Checks, and with {@code doTransfer} performs, the move; null when it can be done. */
    @Nullable IRecipeTransferError transferRecipe(C container, R recipe, IRecipeSlotsView slots, Player player,
            boolean maxTransfer, boolean doTransfer);
}
