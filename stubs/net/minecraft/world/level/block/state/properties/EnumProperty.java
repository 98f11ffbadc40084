// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> type, List<T> values) {
        super(name, type, values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    /**
     * Lower-cases the constant's name, where Minecraft uses its getSerializedName, which may
     * differ.
     */
    @Override public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
