// Stand-in for JEI's mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler: only the members MMDLib calls, written from its callers.
package mezz.jei.api.recipe.transfer;

import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

/** Moves recipes of any category into containers of one class. */
public interface IUniversalRecipeTransferHandler<C extends AbstractContainerMenu> {
    Class<? extends C> getContainerClass();

    Optional<MenuType<C>> getMenuType();

    /** Checks, and with {@code doTransfer} performs, the move; null when it can be done. */
    @Nullable IRecipeTransferError transferRecipe(C container, Object recipe, IRecipeSlotsView slots, Player player,
            boolean maxTransfer, boolean doTransfer);
}
