/*
 * Bundles what a generator reads: the target recipe type, registry access, a tag snapshot, the
 * existing recipes and the generator's parsed settings.
 */
package zone.moddev.mc.lib.machine.recipe.generation;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.crafting.RecipeHolder;

import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;

public record RecipeGenerationContext(MachineRecipeType recipeType, HolderLookup.Provider registries, ReloadTags tags, List<RecipeHolder<?>> recipes, GeneratorProperties properties) {
    /**
     * List.copyOf freezes the recipe list and rejects null entries.
     */
    public RecipeGenerationContext { recipes = List.copyOf(recipes); }
    /**
     * Only the settings change; the other components carry over.
     */
    public RecipeGenerationContext withProperties(GeneratorProperties replacement) { return new RecipeGenerationContext(recipeType,registries,tags,recipes,replacement); }
}
