// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    /**
     * The category and show_notification fields that Minecraft reads are not part of this codec
     * and are ignored when present.
     */
    static final MapCodec<ShapedRecipe> CODEC = RecordCodecBuilder.<ShapedRecipe>mapCodec(instance -> instance.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(recipe -> recipe.group),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(recipe -> recipe.pattern),
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC_NONEMPTY).fieldOf("key").forGetter(recipe -> recipe.key),
            ItemStack.CODEC.fieldOf("result").forGetter(recipe -> recipe.result)
    ).apply(instance, ShapedRecipe::new)).validate(recipe -> recipe.invalid == null
            ? DataResult.success(recipe) : DataResult.error(() -> recipe.invalid));

    private final String group;
    private final List<String> pattern;
    private final Map<String, Ingredient> key;
    private final ItemStack result;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final String invalid;

    public ShapedRecipe(String group, List<String> pattern, Map<String, Ingredient> key, ItemStack result) {
        this.group = group;
        this.pattern = List.copyOf(pattern);
        this.key = Map.copyOf(key);
        this.result = result;
        this.height = pattern.size();
        // Rows are used as written: Minecraft first strips blank outer rows and columns, so a
        // pattern of "X " and "  " becomes 1x1 there but stays 2x2 here.
        this.width = pattern.isEmpty() ? 0 : pattern.getFirst().length();
        this.ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        String problem = pattern.isEmpty() || width == 0 || width > 3 || height > 3 ? "Invalid pattern size" : null;
        for (int y = 0; y < height && problem == null; y++) {
            String row = pattern.get(y);
            if (row.length() != width) problem = "Pattern rows must be the same width";
            for (int x = 0; x < row.length() && problem == null; x++) {
                String symbol = String.valueOf(row.charAt(x));
                if (symbol.equals(" ")) continue;
                // A key symbol the pattern never uses is accepted here; Minecraft rejects the
                // recipe.
                Ingredient ingredient = key.get(symbol);
                if (ingredient == null) problem = "Pattern references symbol '" + symbol + "' but it's not defined in the key";
                else ingredients.set(x + y * width, ingredient);
            }
        }
        this.invalid = problem;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ingredient = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                if (!ingredient.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width >= this.width && height >= this.height;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }
}
