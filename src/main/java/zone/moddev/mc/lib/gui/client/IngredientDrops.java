/*
 * For each root element, asks a visible element's drop handler for targets, clips them to the
 * viewport and drops any left empty. The returned targets keep their clipped bounds, but their
 * accept predicate searches the root again for a matching id and bounds before delegating, handing
 * the handler a fresh snapshot of the offered value.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Element;

/**
 * Collects the visible ingredient drop targets of the given elements.
 */
public final class IngredientDrops {
    private IngredientDrops() {
    }

    public static <T> List<IngredientDropHandler.Target<T>> targets(
            ElementRenderAccess access, List<Element> roots, IngredientType<T> type, T ingredient) {
        var targets = new ArrayList<IngredientDropHandler.Target<T>>();
        for (var root : roots)
            for (var target : current(access, root, type, ingredient)) {
                // Re-query on accept so the target is only honoured while it still exists unchanged.
                targets.add(new IngredientDropHandler.Target<>(target.id(), target.bounds(), value -> {
                    for (var current : current(access, root, type, value))
                        if (current.id().equals(target.id()) && current.bounds().equals(target.bounds()))
                            return current.accept().test(type.snapshot(value));
                    return false;
                }));
            }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(targets);
    }

    private static <T> List<IngredientDropHandler.Target<T>> current(
            ElementRenderAccess access, Element element, IngredientType<T> type, T ingredient) {
        // Invisible elements and those without a drop handler expose no targets.
        if (!access.visible(element))
            return List.of();
        var handler = access.capability(element, IngredientDropHandler.class).orElse(null);
        if (handler == null)
            return List.of();
        var result = new ArrayList<IngredientDropHandler.Target<T>>();
        var ids = new HashSet<String>();
        // The handler receives a snapshot made through the type's copy function, not the caller's
        // own value.
        for (var target : handler.targets(type, type.snapshot(ingredient))) {
            // Ids must be unique within one handler, since the check at accept time matches
            // targets by id.
            if (!ids.add(target.id()))
                throw new IllegalArgumentException("Duplicate ingredient target: " + target.id());
            // A target wholly outside the viewport clips to zero width or height and is skipped.
            var bounds = intersection(target.bounds(), access.viewport());
            if (bounds.width() > 0 && bounds.height() > 0)
                result.add(new IngredientDropHandler.Target<>(target.id(), bounds, target.accept()));
        }
        return result;
    }

    /**
     * Overlap of two rects, empty when they don't meet: (0,0,10,10) and (5,5,10,10) give
     * (5,5,5,5); disjoint rects get zero width or height through Math.max(0, ...).
     */
    private static Rect intersection(Rect left, Rect right) {
        int x = Math.max(left.x(), right.x());
        int y = Math.max(left.y(), right.y());
        return new Rect(x, y, Math.max(0, Math.min(left.right(), right.right()) - x),
                Math.max(0, Math.min(left.bottom(), right.bottom()) - y));
    }
}
