// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.recipe.component.IDecomposedRecipe: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.recipe.component;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** A recipe taken apart into the values of its components. */
public interface IDecomposedRecipe {
    /** The component's values, or null when the recipe has none. */
    @Nullable <C> List<C> get(IRecipeComponent<C> component);

    default <C> List<C> getOrThrow(IRecipeComponent<C> component) {
        List<C> values = get(component);
        if (values == null) {
            throw new IllegalArgumentException("Missing component " + component.getCommandString());
        }
        return values;
    }

    default <C> C getOrThrowSingle(IRecipeComponent<C> component) {
        List<C> values = getOrThrow(component);
        if (values.size() != 1) {
            throw new IllegalArgumentException("Component " + component.getCommandString() + " has " + values.size()
                    + " values, expected one");
        }
        return values.getFirst();
    }

    static DecomposedRecipeBuilder builder() {
        return new DecomposedRecipeBuilder();
    }
}
