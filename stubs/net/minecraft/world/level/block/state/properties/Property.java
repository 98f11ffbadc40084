// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * No equals or hashCode override, so properties match by identity; Minecraft compares class and
 * name.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, List<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return valueClass; }

    public List<T> getPossibleValues() { return values; }

    public String getName(T value) { return value.toString(); }

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + values + "}"; }
}
