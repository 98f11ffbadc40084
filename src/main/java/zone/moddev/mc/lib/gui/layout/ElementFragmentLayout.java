/*
 * Lays out a small element tree as absolute rects in two passes. First, prepare walks the tree and
 * calls prepareLayout with one shared LayoutContext. Then arrange measures the root, and place
 * asks each element for its children's local bounds and shifts them by the parent origin. Both
 * walks cap depth at 8 and nodes at 128, and reject any node reached twice, throwing
 * IllegalArgumentException. The result holds the elements in pre-order, their bounds by identity,
 * and the root height.
 */
package zone.moddev.mc.lib.gui.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.containers.SelectiveContainer;
import zone.moddev.mc.lib.gui.sync.ElementStateView;

/** Lays out a bounded element fragment tree. */
public record ElementFragmentLayout(List<Element> elements, Map<Element, Rect> bounds, int height) {
    public static ElementFragmentLayout of(Element root, int width, TextMeasure text) {
        return of(root, width, text, ElementStateView.DEFAULTS);
    }

    public static ElementFragmentLayout of(Element root, int width, TextMeasure text,
                                           ElementStateView state) {
        var layoutContext = new LayoutContext(text, state);
        // An identity set makes distinct but equal elements count separately, while the same
        // instance seen twice is rejected.
        prepare(root, layoutContext, Collections.newSetFromMap(new IdentityHashMap<>()), 0);
        return arrange(root, width, layoutContext);
    }

    private static void prepare(Element element, LayoutContext context,
                                Set<Element> seen, int depth) {
        // The root is depth 0, so at most nine levels pass. The size check runs before adding,
        // which caps the tree at 128 nodes.
        if (depth > 8 || seen.size() >= 128 ||
                !seen.add(element)) {
            throw new IllegalArgumentException("Invalid/oversized fragment tree");
        }
        element.prepareLayout(context);
        for (Element child : element.children()) {
            prepare(child, context, seen, depth + 1);
        }
    }

    /**
     * Walks elements in pre-order, so each parent writes its children's entries before those
     * children are visited. An element is visible only if its parent entry is visible, allowed
     * accepts it, and any SelectiveContainer parent shows it. The root has no entry and defaults
     * to true.
     */
    public Map<Element, Boolean> visibility(ElementStateView state, Predicate<Element> allowed) {
        var result = new IdentityHashMap<Element, Boolean>();
        for (Element element : elements) {
            boolean visible = result.getOrDefault(element, true) && allowed.test(element);
            result.put(element, visible);
            for (Element child : element.children()) {
                result.put(child, visible && (!(element instanceof SelectiveContainer container) ||
                        container.childVisible(child, state)));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private static ElementFragmentLayout arrange(Element root, int width, TextMeasure text) {
        if (width < 1) {
            throw new IllegalArgumentException("Fragment width");
        }
        var bounds = new IdentityHashMap<Element, Rect>();
        var order = new ArrayList<Element>();
        // The measurement is bounded by width and must be exactly {width, height}, both
        // non-negative.
        int[] size = root.measure(text, width);
        if (size.length != 2 || size[0] < 0 || size[1] < 0) {
            throw new IllegalArgumentException("Fragment size");
        }
        // A stretching root fills the full width. Otherwise it keeps its measured width, capped at
        // width.
        int actualWidth = root.stretchX() ? width : Math.min(width, size[0]);
        place(root, new Rect(0, 0, actualWidth, size[1]), text, order, bounds, 0);
        return new ElementFragmentLayout(List.copyOf(order), Collections.unmodifiableMap(bounds), size[1]);
    }

    private static void place(Element element, Rect bounds, TextMeasure text,
                              List<Element> order, Map<Element, Rect> target, int depth) {
        if (depth > 8 || order.size() >= 128 ||
                target.containsKey(element)) {
            throw new IllegalArgumentException("Invalid/oversized fragment tree");
        }
        target.put(element, bounds);
        order.add(element);
        // Children are laid out in local coordinates from (0, 0), then shifted to absolute
        // positions on the recursive call.
        var local = element.childLayout(new Rect(0, 0, bounds.width(), bounds.height()), text);
        for (Element child : element.children()) {
            // Every child must have bounds from childLayout. A missing one throws
            // NullPointerException with this message.
            var childBounds = Objects.requireNonNull(local.get(child), "Missing fragment child bounds");
            place(child, childBounds.offset(bounds.x(), bounds.y()), text, order, target, depth + 1);
        }
    }
}
