// Stand-in for NeoForge's net.neoforged.neoforge.common.crafting.DataComponentIngredient: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.common.crafting;

import java.util.stream.Stream;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Matches one item whose components equal (strict) or include (partial) the given ones. */
public class DataComponentIngredient implements ICustomIngredient {
    private final Item item;
    private final DataComponentPatch components;
    private final boolean strict;
    private final ItemStack example;

    private DataComponentIngredient(ItemStack stack, boolean strict) {
        this.item = stack.getItem();
        this.components = stack.getComponentsPatch();
        this.strict = strict;
        this.example = stack.copyWithCount(1);
    }

    public static Ingredient of(boolean strict, ItemStack stack) {
        return new DataComponentIngredient(stack, strict).toVanilla();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (strict) return ItemStack.isSameItemSameComponents(example, stack);
        // Partial matching reads only the stack's patch; NeoForge tests the full component map,
        // item defaults included.
        return stack.getItem() == item && stack.getComponentsPatch().entrySet().containsAll(components.entrySet());
    }

    @Override
    public Stream<ItemStack> getItems() {
        return Stream.of(example.copy());
    }
}
