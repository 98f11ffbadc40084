// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.recipe.component.DecomposedRecipeBuilder: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.recipe.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Collects component values; values given for one component again are appended. */
public final class DecomposedRecipeBuilder {
    private final Map<IRecipeComponent<?>, List<Object>> values = new LinkedHashMap<>();

    DecomposedRecipeBuilder() {
    }

    public <C> DecomposedRecipeBuilder with(IRecipeComponent<C> component, C value) {
        values.computeIfAbsent(component, key -> new ArrayList<>()).add(value);
        return this;
    }

    public <C> DecomposedRecipeBuilder with(IRecipeComponent<C> component, List<C> list) {
        values.computeIfAbsent(component, key -> new ArrayList<>()).addAll(list);
        return this;
    }

    public IDecomposedRecipe build() {
        Map<IRecipeComponent<?>, List<Object>> built = new LinkedHashMap<>();
        values.forEach((component, list) -> built.put(component, List.copyOf(list)));
        return new IDecomposedRecipe() {
            @Override
            @SuppressWarnings("unchecked")
            public <C> List<C> get(IRecipeComponent<C> component) {
                return (List<C>) built.get(component);
            }

            @Override
            public String toString() {
                return built.toString();
            }
        };
    }
}
