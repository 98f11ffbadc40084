// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.ingredient.type.IIngredientWithAmount: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.ingredient.type;

import com.blamejared.crafttweaker.api.ingredient.IIngredient;

public record IIngredientWithAmount(IIngredient ingredient, int amount) {
}
