/*
 * Lays children out in one row or column with uniform padding and spacing, and gives any spacer
 * children the space left on the main axis. measure reports the children's combined size plus
 * padding on both sides. childLayout measures each child, sums the sizes and gaps, then splits the
 * remainder between spacers and aligns the children on the cross axis.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Align;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;

public record BoxElement(Common common, boolean vertical, int padding, int spacing, Align align,
                         List<Element> children) implements Element {
    /**
     * Children are copied once so later changes to the caller's list do not affect layout.
     */
    public BoxElement { children = List.copyOf(children); }

    @Override public int[] measure(TextMeasure text) {
        int[] inner = vertical ? ElementLayouts.stack(children, spacing, text) : ElementLayouts.row(children, spacing, text);
        return new int[]{inner[0] + 2 * padding, inner[1] + 2 * padding};
    }

    @Override public boolean stretchX() { return !vertical; }

    @Override public boolean stretchY() { return vertical; }

    @Override public boolean stretchToPanel() { return true; }

    @Override public Map<Element, Rect> childLayout(Rect bounds, TextMeasure text) {
        var result = new IdentityHashMap<Element, Rect>();
        int innerW = bounds.width() - 2 * padding, innerH = bounds.height() - 2 * padding;
        // Starts with the gaps between children: three children at spacing 4 use 8, and no
        // children use 0.
        int used = spacing * Math.max(0, children.size() - 1);
        int spacers = 0;
        var sizes = new ArrayList<int[]>();
        for (var child : children) {
            var size = ElementLayouts.size(child, text);
            sizes.add(size);
            used += vertical ? size[1] : size[0];
            if (child.spacer()) spacers++;
        }
        // Leftover is clamped at zero, so when children overflow the spacers get no space and
        // nothing else shrinks.
        int leftover = Math.max(0, (vertical ? innerH : innerW) - used), position = padding, spacerIndex = 0;
        for (int i = 0; i < children.size(); i++) {
            var child = children.get(i);
            var size = sizes.get(i);
            int main = vertical ? size[1] : size[0];
            if (child.spacer()) {
                // Spacers is at least 1 here because this child counts. Leftover 7 across 3
                // spacers gives 3, 2, 2, with the remainder going to the earliest spacers.
                main = leftover / spacers + (spacerIndex++ < leftover % spacers ? 1 : 0);
            }
            if (vertical) {
                // On the cross axis a stretching child fills the inner size. Any other child keeps
                // its measured size and is offset by align.
                int w = child.stretchX() ? innerW : size[0];
                result.put(child, new Rect(padding + ElementLayouts.align(align, innerW, w), position, w, main));
            } else {
                int h = child.stretchY() ? innerH : size[1];
                result.put(child, new Rect(position, padding + ElementLayouts.align(align, innerH, h), main, h));
            }
            position += main + spacing;
        }
        return result;
    }

    /**
     * Children follow this box's own direction, whatever the parent's direction is.
     */
    @Override public boolean verticalChildren(boolean verticalParent) { return vertical; }

    @Override public boolean acceptsSpacers() { return true; }
}
