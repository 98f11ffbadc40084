/*
 * Recipe record that carries named, optionally conditional recipes under one recipe entry, read
 * and written through a single serializer. It never matches, assembles or produces a result
 * itself; its entries are held in a sorted, unmodifiable map so iteration follows key order.
 */
package zone.moddev.mc.lib.machine.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.conditions.WithConditions;

import zone.moddev.mc.lib.machine.recipe.MachineRecipeInput;

/**
 * Holds named, conditional machine recipes under one recipe entry.
 */
public record MachineRecipeBundle(Map<String, Optional<WithConditions<Recipe<?>>>> recipes)
        implements Recipe<MachineRecipeInput> {
    public static final ResourceLocation ID = ResourceLocation.parse("mmdlib:machine_recipes");

    /**
     * The type's string form is the bundle ID.
     */
    public static final RecipeType<MachineRecipeBundle> TYPE = new RecipeType<>() {
        @Override
        public String toString() {
            return ID.toString();
        }
    };

    /**
     * A name is valid when non-empty and accepted by tryBuild as a path in the mmdlib namespace;
     * any other name fails decoding with an error naming it.
     */
    private static final Codec<String> KEY = Codec.STRING.validate(key ->
            !key.isEmpty() && ResourceLocation.tryBuild("mmdlib", key) != null ?
                    DataResult.success(key) : DataResult.error(() -> "Invalid recipe entry name: " + key));

    /**
     * Reads a "recipes" object mapping entry names to conditional recipes and maps it to and from
     * the record.
     */
    public static final MapCodec<MachineRecipeBundle> CODEC = Codec.unboundedMap(KEY, Recipe.CONDITIONAL_CODEC)
            .fieldOf("recipes")
            .xmap(MachineRecipeBundle::new, MachineRecipeBundle::recipes);

    public static final RecipeSerializer<MachineRecipeBundle> SERIALIZER = new RecipeSerializer<>() {
        @Override
        public MapCodec<MachineRecipeBundle> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, MachineRecipeBundle> streamCodec() {
            // The network form reuses the same codec with registry access, so it mirrors the data
            // form.
            return ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());
        }
    };

    /**
     * Copying into a TreeMap sorts by key, so entries "b" then "a" are stored as "a", "b".
     */
    public MachineRecipeBundle {
        recipes = Collections.unmodifiableMap(new TreeMap<>(recipes));
    }

    @Override
    public boolean matches(MachineRecipeInput input, Level level) {
        // The bundle itself never matches any input.
        return false;
    }

    @Override
    public ItemStack assemble(MachineRecipeInput input, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return false;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean isSpecial() {
        // Marked special so it is treated apart from ordinary result-bearing recipes.
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
