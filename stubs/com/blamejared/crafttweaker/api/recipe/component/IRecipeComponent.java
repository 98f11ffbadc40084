// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.recipe.component.IRecipeComponent: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.recipe.component;

import com.google.gson.reflect.TypeToken;

import java.util.function.BiPredicate;

import net.minecraft.resources.ResourceLocation;

/** One named kind of value a decomposed recipe holds. */
public interface IRecipeComponent<C> {
    /** The component's id. */
    String getCommandString();

    static <C> IRecipeComponent<C> simple(ResourceLocation id, TypeToken<C> type, BiPredicate<C, C> matcher) {
        return new Simple<>(id, type, matcher);
    }

    record Simple<C>(ResourceLocation id, TypeToken<C> type, BiPredicate<C, C> matcher) implements IRecipeComponent<C> {
        @Override
        public String getCommandString() {
            return id.toString();
        }

        @Override
        public String toString() {
            return getCommandString();
        }
    }
}
