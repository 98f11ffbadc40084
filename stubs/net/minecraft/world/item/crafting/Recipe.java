// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item.crafting;

import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.conditions.WithConditions;

public interface Recipe<T extends RecipeInput> {
    Codec<Recipe<?>> CODEC = dispatchCodec();

    // NeoForge: recipes wrapped with their load conditions (this stand-in has none to evaluate).
    Codec<Optional<WithConditions<Recipe<?>>>> CONDITIONAL_CODEC = CODEC.xmap(
            recipe -> Optional.of(new WithConditions<>(recipe)),
            conditioned -> conditioned.orElseThrow().carrier());

    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider registries);

    default NonNullList<ItemStack> getRemainingItems(T input) {
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < remaining.size(); i++) {
            Item remainder = input.getItem(i).getItem().getCraftingRemainingItem();
            if (remainder != null) remaining.set(i, new ItemStack(remainder));
        }
        return remaining;
    }

    default NonNullList<Ingredient> getIngredients() {
        return NonNullList.create();
    }

    default boolean isSpecial() {
        return false;
    }

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();

    private static Codec<Recipe<?>> dispatchCodec() {
        // Touching one vanilla serializer registers them all before the codec looks them up by name.
        Objects.requireNonNull(RecipeSerializer.SHAPED_RECIPE);
        return BuiltInRegistries.RECIPE_SERIALIZER.byNameCodec().dispatch(Recipe::getSerializer, RecipeSerializer::codec);
    }
}
