// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.ingredient.IIngredient: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.ingredient;

import com.blamejared.crafttweaker.api.ingredient.type.IIngredientWithAmount;
import com.blamejared.crafttweaker.api.item.IItemStack;

import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.world.item.crafting.Ingredient;

/** A script item ingredient. */
public interface IIngredient {
    Ingredient asVanillaIngredient();

    String getCommandString();

    /** What crafting does to the matched stack; scripts add none without the interpreter. */
    default List<UnaryOperator<IItemStack>> transformers() {
        return List.of();
    }

    default IIngredientWithAmount asIIngredientWithAmount() {
        return new IIngredientWithAmount(this, 1);
    }

    static IIngredient fromIngredient(Ingredient ingredient) {
        return new IIngredient() {
            @Override
            public Ingredient asVanillaIngredient() {
                return ingredient;
            }

            @Override
            public String getCommandString() {
                var items = ingredient.getItems();
                if (items.length == 0) {
                    return "<item:minecraft:air>";
                }
                return Arrays.stream(items).map(stack -> IItemStack.of(stack).getCommandString())
                        .collect(Collectors.joining(" | "));
            }

            @Override
            public String toString() {
                return getCommandString();
            }
        };
    }
}
