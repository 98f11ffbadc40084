// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();

    /**
     * The registries argument is ignored here, whereas Minecraft's manager keeps it for parsing
     * recipe files.
     */
    public RecipeManager(HolderLookup.Provider registries) {
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> next = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : recipes) {
            if (next.putIfAbsent(holder.id(), holder) != null) throw new IllegalStateException("Duplicate recipe ignored with ID " + holder.id());
        }
        byName = Collections.unmodifiableMap(next);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> result = new ArrayList<>();
        for (RecipeHolder<?> holder : byName.values()) {
            // Scans every recipe on each call; Minecraft keeps recipes indexed by type instead,
            // but the result is the same.
            if (holder.value().getType() == type) result.add((RecipeHolder<T>) holder);
        }
        return result;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return getRecipeFor(type, input, level, null);
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level, ResourceLocation last) {
        if (input.isEmpty()) return Optional.empty();
        if (last != null && byName.get(last) instanceof RecipeHolder<?> previous && previous.value().getType() == type) {
            @SuppressWarnings("unchecked")
            RecipeHolder<T> typed = (RecipeHolder<T>) previous;
            if (typed.value().matches(input, level)) return Optional.of(typed);
        }
        return getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }
}
