// Stand-in for Minecraft's net.minecraft.data.recipes.RecipeOutput: only the members MMDLib calls, written from its callers.
package net.minecraft.data.recipes;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

/** Receives generated recipes with their optional unlocking advancement. */
public interface RecipeOutput {
    void accept(ResourceLocation id, Recipe<?> recipe, AdvancementHolder advancement);
}
