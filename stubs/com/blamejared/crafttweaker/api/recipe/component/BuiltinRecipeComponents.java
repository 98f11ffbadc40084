// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.recipe.component.BuiltinRecipeComponents: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.recipe.component;

import com.blamejared.crafttweaker.api.fluid.CTFluidIngredient;
import com.blamejared.crafttweaker.api.fluid.IFluidStack;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker.api.util.random.Percentaged;
import com.google.gson.reflect.TypeToken;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class BuiltinRecipeComponents {
    private BuiltinRecipeComponents() {
    }

    private static <C> IRecipeComponent<C> component(String path, TypeToken<C> type) {
        // Every component in this stub compares values with Objects.equals. CraftTweaker's own
        // built-in components use matchers suited to their value type, so values that CraftTweaker
        // treats as matching may not match here.
        return IRecipeComponent.simple(ResourceLocation.fromNamespaceAndPath("crafttweaker", path), type, Objects::equals);
    }

    public static final class Input {
        public static final IRecipeComponent<IIngredient> INGREDIENTS =
                component("input/ingredients", new TypeToken<IIngredient>() {});
        public static final IRecipeComponent<CTFluidIngredient> FLUID_INGREDIENTS =
                component("input/fluid_ingredients", new TypeToken<CTFluidIngredient>() {});

        private Input() {
        }
    }

    public static final class Output {
        public static final IRecipeComponent<Percentaged<IItemStack>> CHANCED_ITEMS =
                component("output/chanced_items", new TypeToken<Percentaged<IItemStack>>() {});
        public static final IRecipeComponent<IFluidStack> FLUIDS =
                component("output/fluids", new TypeToken<IFluidStack>() {});

        private Output() {
        }
    }

    public static final class Processing {
        public static final IRecipeComponent<Integer> TIME =
                component("processing/time", new TypeToken<Integer>() {});

        private Processing() {
        }
    }
}
