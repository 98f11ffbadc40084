/*
 * Defines a one-input crushing recipe: an ingredient is tested against a single stack, and on a
 * match a copy of the stored result is returned. The recipe type and serializer are registered
 * under the mmdlib namespace as crushing, and getType and getSerializer resolve them through their
 * holders. Both registers must be attached to the mod event bus before those holders resolve. The
 * serializer reads JSON through a map codec and sends recipes over the network through a stream
 * codec, and both build instances through the validating constructor.
 */
package zone.moddev.mc.lib.common.recipes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CrushingRecipe implements Recipe<SingleRecipeInput> {
    /**
     * Nothing registers into these until they are attached to the mod bus; until then TYPE.get()
     * and SERIALIZER.get() fail.
     */
    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "mmdlib");
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "mmdlib");

    public static final DeferredHolder<RecipeType<?>, RecipeType<CrushingRecipe>> TYPE =
            TYPES.register("crushing", CrushingRecipeType::new);
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<CrushingRecipe>> SERIALIZER =
            SERIALIZERS.register("crushing", Serializer::new);

    private final Ingredient ingredient;
    private final ItemStack result;

    public CrushingRecipe(Ingredient ingredient, ItemStack result) {
        // Both codecs decode through this constructor, so an empty result in data or over the
        // network throws here while loading.
        if (result.isEmpty()) {
            throw new IllegalArgumentException("Crushing result must not be empty");
        }
        this.ingredient = ingredient;
        // The result is copied on the way in and on every way out, so callers that edit a returned
        // stack leave the recipe unchanged.
        this.result = result.copy();
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Only the single input stack is tested; the level plays no part in matching.
        return this.ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        return this.result.copy();
    }

    public boolean canCraftInDimensions(int width, int height) {
        // Any grid with at least one slot fits: 1×1 gives 1 and passes, while a width or height of
        // 0 gives 0 and fails.
        return width * height >= 1;
    }

    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return this.result.copy();
    }

    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER.get();
    }

    public RecipeType<?> getType() {
        return TYPE.get();
    }

    public NonNullList<Ingredient> getIngredients() {
        // Ingredient.EMPTY is only the list's default; the list holds exactly the one ingredient.
        return NonNullList.of(Ingredient.EMPTY, this.ingredient);
    }

    public boolean isSpecial() {
        // Marking the recipe special keeps vanilla from placing it in the recipe book.
        return true;
    }

    private static final class CrushingRecipeType implements RecipeType<CrushingRecipe> {
        @Override
        public String toString() {
            return "mmdlib:crushing";
        }
    }

    public static final class Serializer implements RecipeSerializer<CrushingRecipe> {
        /**
         * Accepts the older shape {"item": id, "count": n}, with count limited to 1–99 and
         * defaulting to 1, so {"item": "minecraft:gravel"} yields one gravel.
         */
        private static final Codec<ItemStack> LEGACY_RESULT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(ItemStack::getItem),
                        Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount)
                ).apply(instance, ItemStack::new));
        /**
         * The standard ItemStack form is tried first and the legacy form only if it fails;
         * encoding always writes the standard form.
         */
        static final Codec<ItemStack> RESULT_CODEC = Codec.withAlternative(ItemStack.CODEC, LEGACY_RESULT_CODEC);

        private static final MapCodec<CrushingRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(recipe -> recipe.ingredient),
                RESULT_CODEC.fieldOf("result").forGetter(recipe -> recipe.result)
        ).apply(instance, CrushingRecipe::new));

        /**
         * The field order here fixes the wire order, ingredient before result, and the decoder
         * reads them back in that same order.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, CrushingRecipe> STREAM_CODEC = StreamCodec.composite(
                Ingredient.CONTENTS_STREAM_CODEC, recipe -> recipe.ingredient,
                ItemStack.STREAM_CODEC, recipe -> recipe.result,
                CrushingRecipe::new
        );

        public MapCodec<CrushingRecipe> codec() {
            return CODEC;
        }

        public StreamCodec<RegistryFriendlyByteBuf, CrushingRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
