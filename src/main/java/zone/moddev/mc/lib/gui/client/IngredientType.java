/*
 * Ties an ingredient id and runtime class to a copy function. snapshot casts the value to the
 * class, applies copy, rejects a null result and casts again, so a value or copy of the wrong
 * class fails with ClassCastException.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceLocation;

/**
 * Names an ingredient family with explicit value ownership.
 */
public record IngredientType<T>(ResourceLocation id, Class<T> valueClass, UnaryOperator<T> copy) {
    public IngredientType {
        Objects.requireNonNull(id);
        Objects.requireNonNull(valueClass);
        Objects.requireNonNull(copy);
    }

    public T snapshot(T value) {
        return valueClass.cast(Objects.requireNonNull(copy.apply(valueClass.cast(value))));
    }
}
