/*
 * An element reports where an ingredient of a given type may be dropped. Each target carries a
 * non-blank id, its screen bounds and a predicate that decides whether to accept.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import zone.moddev.mc.lib.gui.layout.Rect;

/**
 * Reports the ingredient targets currently exposed by one element.
 */
public interface IngredientDropHandler {
    <T> List<Target<T>> targets(IngredientType<T> type, T ingredient);

    record Target<T>(String id, Rect bounds, Predicate<T> accept) {
        public Target {
            Objects.requireNonNull(id);
            Objects.requireNonNull(bounds);
            Objects.requireNonNull(accept);
            if (id.isBlank())
                throw new IllegalArgumentException("Empty ingredient drop target ID");
        }
    }
}
