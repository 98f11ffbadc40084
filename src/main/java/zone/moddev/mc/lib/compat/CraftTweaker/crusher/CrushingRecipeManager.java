/*
 * Exposes to scripts a way to add crushing recipes that turn one input item into an output stack.
 * addRecipe rejects inputs that a crushing recipe cannot honour: any count other than one, any
 * crafting transformer, or an ingredient that converts to an empty vanilla ingredient. Once the
 * input passes, it builds a CrushingRecipe and submits it through CraftTweaker's add-recipe action
 * under the id that fixRecipeId gives for the script name. getRecipeType ties this manager to the
 * crushing recipe type.
 */
package zone.moddev.mc.lib.compat.CraftTweaker.crusher;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.action.recipe.ActionAddRecipe;
import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker.api.recipe.manager.base.IRecipeManager;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.common.recipes.CrushingRecipe;

/** Registers crushing recipes. */
@ZenRegister
@Document("mods/MMDLib/crusher/CrushingRecipeManager")
@ZenCodeType.Name("mods.mmdlib.crusher.CrushingRecipeManager")
public final class CrushingRecipeManager implements IRecipeManager<CrushingRecipe> {

	@ZenCodeType.Method
	public void addRecipe(final String name, final IItemStack output, final IIngredient input) {
		// A stack-sized input such as an ingredient with amount 2 would be silently treated as
		// one, so it is refused.
		if (input.asIIngredientWithAmount().amount() != 1) {
			throw new IllegalArgumentException("Crushing recipes consume exactly one input item");
		}
		// Transformers cannot be carried into the vanilla Ingredient used below, so they are
		// refused rather than dropped.
		if (!input.transformers().isEmpty()) {
			throw new IllegalArgumentException("Crushing recipes do not support crafting ingredient transformers");
		}
		final Ingredient ingredient = input.asVanillaIngredient();
		if (ingredient.isEmpty()) throw new IllegalArgumentException("Crushing input must not be empty");
		final CrushingRecipe recipe = new CrushingRecipe(ingredient, output.getInternal());
		// The recipe is added through CraftTweaker's action system rather than directly, with the
		// script name passed through fixRecipeId to form the recipe id.
		CraftTweakerAPI.apply(new ActionAddRecipe(this, createHolder(fixRecipeId(name), recipe)));
	}

	@Override
	public RecipeType<CrushingRecipe> getRecipeType() {
		// The type is looked up on each call instead of being cached in a field.
		return CrushingRecipe.TYPE.get();
	}
}
