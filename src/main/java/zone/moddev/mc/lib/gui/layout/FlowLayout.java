/*
 * Places children left to right, wrapping into rows, when horizontal, or top to bottom when
 * vertical. The first pass adds up fixed widths, each with a trailing gap, and finds the widest
 * minimum among stretchX children. Stretching children then split the remaining width evenly. The
 * second pass measures each child's height at its chosen width and assigns its rect.
 */
package zone.moddev.mc.lib.gui.layout;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import zone.moddev.mc.lib.gui.model.Element;

/** Deterministic axis-aware wrapping for fixed-size element children. */
public record FlowLayout(Map<Element, Rect> children, int height) {
    public static FlowLayout of(List<? extends Element> source, boolean horizontal,
                                int width, int gap, TextMeasure text) {
        var positions = new IdentityHashMap<Element, Rect>();
        int fixed = 0;
        int flexible = 0;
        int minimum = 0;
        for (var child : source) {
            if (child.stretchX()) {
                flexible++;
                minimum = Math.max(minimum, ElementLayouts.size(child, text)[0]);
            } else {
                fixed += ElementLayouts.size(child, text)[0] + gap;
            }
        }
        // Example: width 200 with two fixed 40-pixel children and gap 4 gives fixed = 88. Two
        // flexible children each get (200 - 88) / 2 - 4 = 52, but never less than the widest
        // flexible minimum.
        int flexibleWidth = flexible == 0 ? width :
                Math.max(minimum, (width - fixed) / flexible - gap);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (var child : source) {
            // Every child is capped at the full width. In vertical mode, stretching children take
            // the whole width.
            int outerWidth = Math.min(width, child.stretchX() ?
                    (horizontal ? flexibleWidth : width) :
                    ElementLayouts.size(child, text)[0]);
            int outerHeight = child.measure(text, outerWidth)[1];
            if (outerHeight < 0) {
                throw new IllegalArgumentException("Negative element height");
            }
            // Wraps only when the row already holds something, so a child wider than the row still
            // sits alone on its own row.
            if (horizontal && x + outerWidth > width && x > 0) {
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            positions.put(child, new Rect(horizontal ? x : 0, y, outerWidth, outerHeight));
            if (horizontal) {
                x += outerWidth + gap;
                rowHeight = Math.max(rowHeight, outerHeight);
            } else {
                y += outerHeight + gap;
            }
        }
        // Horizontal height is the last row's y plus that row's height. Vertical height drops the
        // trailing gap and is 0 for no children.
        return new FlowLayout(Collections.unmodifiableMap(positions),
                horizontal ? y + rowHeight : Math.max(0, y - gap));
    }
}
