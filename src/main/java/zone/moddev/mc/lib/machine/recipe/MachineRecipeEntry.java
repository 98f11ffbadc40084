/*
 * Presents a MachineRecipe as a vanilla Recipe so the recipe manager can store and look it up
 * under a MachineRecipeType. Matching delegates to RecipeMatcher against the machine inventory
 * carried by MachineRecipeInput. The result item and the ingredient list are derived from the
 * recipe's item products and item inputs. Serializer and type both come from the stored type.
 */
package zone.moddev.mc.lib.machine.recipe;

import java.util.Collection;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;

/**
 * A {@link MachineRecipe} presented as a vanilla {@link Recipe}. {@link #matches} delegates to the
 * machine-recipe matcher, and {@link #assemble} hands back the first item product, if any.
 *
 * @param type   the recipe's type
 * @param recipe the recipe itself
 */
public record MachineRecipeEntry(MachineRecipeType type, MachineRecipe recipe) implements Recipe<MachineRecipeInput> {
    /**
     * getSerializer and getType read these fields, so a null here would surface later, away from
     * its cause.
     */
    public MachineRecipeEntry {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(recipe, "recipe");
    }

    @Override
    public boolean matches(MachineRecipeInput input, Level level) {
        // The level is unused; only a Reason of OK counts, so a recipe blocked by NO_ROOM does not
        // match.
        return RecipeMatcher.check(recipe, input.inventory()).ok();
    }

    @Override
    public ItemStack assemble(MachineRecipeInput input, HolderLookup.Provider registries) {
        return getResultItem(registries).copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true; // size-independent: a machine has no recipe grid
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // Scans output groups in insertion order, then list order, and skips fluids; chance is
        // ignored. With outputs {ingot: [ingot], byproduct: [slag at 0.5]}, the result is the
        // ingot.
        return recipe.outputs().values().stream()
            .flatMap(Collection::stream)
            .filter(MachineProduct.ItemProduct.class::isInstance)
            .map(product -> ((MachineProduct.ItemProduct) product).stack())
            .findFirst()
            .orElse(ItemStack.EMPTY);
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        var result = NonNullList.<Ingredient>create();
        // Only ItemPart ingredients appear here; fluid and energy parts are dropped, and each
        // part's count is not carried.
        recipe.inputs().values().stream()
            .flatMap(Collection::stream)
            .filter(MachineIngredient.ItemPart.class::isInstance)
            .forEach(part -> result.add(((MachineIngredient.ItemPart) part).items()));
        return result;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return type.serializer();
    }

    @Override
    public RecipeType<?> getType() {
        return type;
    }
}
