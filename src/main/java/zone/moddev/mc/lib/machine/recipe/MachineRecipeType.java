package zone.moddev.mc.lib.machine.recipe;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * A machine recipe type with its own serializer. Recipes are resolved against a live inventory
 * through the {@link MachineRecipeLookup} returned by {@link #lookup()}; {@link #recipes} lists every
 * registered recipe of this type.
 */
public final class MachineRecipeType implements RecipeType<MachineRecipeEntry> {
    private final ResourceLocation id;
    private final RecipeSerializer<MachineRecipeEntry> serializer;

    /**
     * Creates the type with its serializer.
     *
     * @param id the registry name
     */
    public MachineRecipeType(ResourceLocation id) {
        this.id = Objects.requireNonNull(id, "id");
        // The codecs are built per type, so each decoded entry carries this type. A serializer
        // cannot be shared between types.
        var codec = MachineRecipe.CODEC.xmap(this::entry, MachineRecipeEntry::recipe);
        var streamCodec = MachineRecipe.STREAM_CODEC.map(this::entry, MachineRecipeEntry::recipe);
        serializer = new RecipeSerializer<>() {
            @Override
            public MapCodec<MachineRecipeEntry> codec() {
                return codec;
            }

            @Override
            public StreamCodec<RegistryFriendlyByteBuf, MachineRecipeEntry> streamCodec() {
                return streamCodec;
            }
        };
    }

    /**
     * @return this type's registry name
     */
    public ResourceLocation id() {
        return id;
    }

    /**
     * @return this type's serializer
     */
    public RecipeSerializer<MachineRecipeEntry> serializer() {
        return serializer;
    }

    /**
     * @param manager the recipe manager to read from
     * @return every registered recipe of this type; resolving against a live inventory goes through
     * {@link #lookup()} instead
     */
    public List<RecipeHolder<MachineRecipeEntry>> recipes(RecipeManager manager) {
        // The list contains every recipe of this type, whether or not it matches anything.
        return manager.getAllRecipesFor(this);
    }

    /**
     * Creates a new live-inventory resolver for this type.
     */
    public MachineRecipeLookup lookup() {
        // Each call gives a resolver with its own memory of the last recipe. A machine keeps one
        // resolver so that this memory carries over between lookups.
        return new MachineRecipeLookup(this);
    }

    private MachineRecipeEntry entry(MachineRecipe recipe) {
        return new MachineRecipeEntry(this, recipe);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
