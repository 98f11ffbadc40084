// Stand-in for JEI's mezz.jei.api.registration.IRecipeCatalystRegistration: only the members MMDLib calls, written from its callers.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... types);

    /** Each item, as a one-item stack, is a catalyst of the type. */
    default void addRecipeCatalysts(RecipeType<?> type, ItemLike... catalysts) {
        for (ItemLike catalyst : catalysts) {
            addRecipeCatalyst(new ItemStack(catalyst), type);
        }
    }
}
