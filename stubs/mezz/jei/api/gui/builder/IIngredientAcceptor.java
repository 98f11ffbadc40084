// Stand-in for JEI's mezz.jei.api.gui.builder.IIngredientAcceptor: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.builder;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.material.Fluid;

/** Takes the ingredients a slot (or an invisible group) shows; each call returns the acceptor. */
public interface IIngredientAcceptor<THIS extends IIngredientAcceptor<THIS>> {
    <I> THIS addIngredient(IIngredientType<I> type, I ingredient);

    /** The ingredient's item choices. */
    THIS addIngredients(Ingredient ingredient);

    THIS addItemStack(ItemStack stack);

    THIS addItemStacks(List<ItemStack> stacks);

    THIS addFluidStack(Fluid fluid, long amount);

    THIS addFluidStack(Fluid fluid, long amount, DataComponentPatch components);
}
