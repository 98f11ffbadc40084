// Stand-in for NeoForge's net.neoforged.neoforge.common.crafting.ICustomIngredient: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.common.crafting;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** An ingredient with its own matching rule, wrapped into a vanilla {@link Ingredient}. */
public interface ICustomIngredient {
    boolean test(ItemStack stack);

    Stream<ItemStack> getItems();

    default Ingredient toVanilla() {
        return new Ingredient(this);
    }
}
