// Stand-in for JEI's mezz.jei.api.recipe.IRecipeManager: only the members MMDLib calls, written from its callers.
package mezz.jei.api.recipe;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface IRecipeManager {
    Optional<RecipeType<?>> getRecipeType(ResourceLocation uid);

    <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> type);
}
