/*
 * Finds which inventory an element belongs to. It searches the screen's body, tab and implicit
 * roots depth-first and records the route to the element. It then walks that route upward to the
 * nearest InventoryScope ancestor. name falls back to "items" when no ancestor names an inventory.
 */
package zone.moddev.mc.lib.gui.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** An element that names the inventory its descendants belong to. */
public interface InventoryScope extends Element {
    String inventory();

    static Optional<InventoryScope> owner(Screen screen, Element element) {
        List<Element> path = new ArrayList<>();
        List<Element> roots = new ArrayList<>(screen.body());
        roots.addAll(screen.tabs());
        roots.addAll(screen.implicitElements());

        for (Element root : roots) {
            if (!path(root, element, path)) {
                continue;
            }
            // Starting at size - 2 skips the target itself, so a scope element is never its own
            // owner; for a path [root, scope, slot] index 1 returns the scope.
            for (int i = path.size() - 2; i >= 0; i--) {
                if (path.get(i) instanceof InventoryScope scope) {
                    return Optional.of(scope);
                }
            }
            // The target was found under this root, so the remaining roots are not searched even
            // though no scope enclosed it.
            return Optional.empty();
        }
        return Optional.empty();
    }

    static String name(Screen screen, Element element) {
        return owner(screen, element).map(InventoryScope::inventory).orElse("items");
    }

    /**
     * One list is shared across the recursion: each call appends its node and removes it again on
     * a miss, so after a true result the list runs from root to target in order.
     */
    private static boolean path(Element current, Element target, List<Element> path) {
        path.add(current);
        if (current == target) {
            return true;
        }
        for (Element child : current.children()) {
            if (path(child, target, path)) {
                return true;
            }
        }
        path.removeLast();
        return false;
    }
}
