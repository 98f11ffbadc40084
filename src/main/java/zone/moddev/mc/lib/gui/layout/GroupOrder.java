/*
 * Returns the declared group keys, first in the order they are first attached across
 * screen.elements(), then the rest in declared order. Attachments that are not declared are
 * ignored.
 */
package zone.moddev.mc.lib.gui.layout;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;

/** Orders groups by first use among the screen's elements, then the remaining declared groups. */
public final class GroupOrder {
    private GroupOrder() {
    }

    public static <K> List<K> of(
            Screen screen, List<K> order, Function<Element, ? extends Collection<K>> attachments) {
        var declared = new LinkedHashSet<>(order);
        // Example: order [a, b, c] with elements attaching c and then a gives [c, a, b].
        if (declared.size() != order.size() || declared.contains(null)) {
            throw new IllegalArgumentException("Group IDs must be unique and non-null");
        }
        var paint = new LinkedHashSet<K>();
        for (Element element : screen.elements()) {
            for (K attachment : attachments.apply(element)) {
                if (declared.contains(attachment)) {
                    paint.add(attachment);
                }
            }
        }
        // addAll on a LinkedHashSet keeps the position of keys already present, so only unused
        // groups are appended.
        paint.addAll(declared);
        return List.copyOf(paint);
    }
}
