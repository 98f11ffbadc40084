// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** Every combination of an owner's property values, one canonical state object each. */
public class StateDefinition<O, S> {
    private final O owner;
    /**
     * Kept in the order the properties were added, while Minecraft sorts them by name, so
     * getProperties and the state ordering behind any() can differ.
     */
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> states;
    private final List<S> ordered;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combination);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        this.states = new HashMap<>();
        this.ordered = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combination : combinations) {
            Map<Property<?>, Comparable<?>> values = java.util.Collections.unmodifiableMap(combination);
            S state = factory.create(owner, values);
            states.put(values, state);
            ordered.add(state);
        }
    }

    public List<Property<?>> getProperties() { return properties; }

    public Property<?> getProperty(String name) {
        return properties.stream().filter(property -> property.getName().equals(name)).findFirst().orElse(null);
    }

    public S any() { return ordered.get(0); }

    /** The canonical state holding exactly {@code values}. */
    S state(Map<Property<?>, Comparable<?>> values) {
        S state = states.get(values);
        if (state == null) throw new IllegalArgumentException("No state " + values + " for " + owner);
        return state;
    }

    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Unlike Minecraft, property names and value names are not checked against the
                // lowercase letters, digits and underscore pattern.
                if (property.getPossibleValues().size() <= 1) throw new IllegalArgumentException(owner + " has a property with fewer than 2 values: " + property.getName());
                if (properties.containsKey(property.getName())) throw new IllegalArgumentException(owner + " has a duplicate property: " + property.getName());
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new ArrayList<>(properties.values()), factory);
        }
    }
}
