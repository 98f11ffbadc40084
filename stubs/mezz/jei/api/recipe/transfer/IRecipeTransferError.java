// Stand-in for JEI's mezz.jei.api.recipe.transfer.IRecipeTransferError: only the members MMDLib calls, written from its callers.
package mezz.jei.api.recipe.transfer;

/** Why a recipe cannot be moved into a container. */
public interface IRecipeTransferError {
}
