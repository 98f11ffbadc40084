// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only the members MMDLib calls, written from its callers.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.Tool;

import java.util.function.UnaryOperator;

/** The game's item data component types, registered in {@link BuiltInRegistries#DATA_COMPONENT_TYPE}. */
public final class DataComponents {
    /**
     * Sets only the persistent codec, so each of these types is sent with that codec wrapped as a
     * stream codec; the game also gives these types their own network stream codecs.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            builder -> builder.persistent(CustomData.CODEC));
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color",
            builder -> builder.persistent(DyedItemColor.CODEC));
    public static final DataComponentType<FoodProperties> FOOD = register("food",
            builder -> builder.persistent(FoodProperties.DIRECT_CODEC));
    public static final DataComponentType<Tool> TOOL = register("tool",
            builder -> builder.persistent(Tool.CODEC));

    public static final DataComponentType<net.minecraft.world.item.component.ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles",
            builder -> builder.persistent(net.minecraft.world.item.component.ChargedProjectiles.CODEC));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                builder.apply(DataComponentType.builder()).build());
    }
}
