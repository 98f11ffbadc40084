/*
 * Lays out the contents of a side tab as a vertical stack with a 2-pixel gap, inside a fixed
 * frame. The frame adds 15 pixels to the width and 8 to the height. How the 15 horizontal pixels
 * split between the sides depends on the edge.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.Element;

/// Side tab element.
public class SideTabElement implements Element {
    private final Common common;
    private final Edge edge;
    private final List<Element> children;
    public SideTabElement(final Common common, final Edge edge, List<Element> children) {
        // The children are copied before they are stored, so the element is unaffected by later
        // changes to the caller's list.
        children = List.copyOf(children);
        this.common = common;
        this.edge = edge;
        this.children = children;
    }

    @Override
    public int[] measure(final TextMeasure text) {
        final int[] inner = ElementLayouts.stack(children, 2, text);
        // Adds 15 horizontal pixels (8 + 7) and 8 vertical ones to the stacked contents.
        return new int[] { inner[0] + 8 + 7, inner[1] + 8 };
    }

    @Override
    public Map<Element, Rect> childLayout(final Rect bounds, final TextMeasure text) {
        // On the right edge the contents start 8 pixels in from the left and end 7 from the right.
        // On any other edge they start 7 in and end 8 from the right. The top and bottom insets
        // are 4 each.
        final int x = 4 + (edge == Edge.RIGHT ? 4 : 3);
        return ElementLayouts.stackPositions(children, new Rect(x, 4, bounds.width() - 8 - 7, bounds.height() - 8), 2, text);
    }

    @Override public Common common() { return common; }
    public Edge edge() { return edge; }
    @Override public List<Element> children() { return children; }

    @Override public boolean equals(final Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                final SideTabElement other = (SideTabElement) object;
                // Equality compares common data, edge and children, so the same contents on a
                // different edge are not equal.
                return Objects.equals(common, other.common) && Objects.equals(edge, other.edge) && Objects.equals(children, other.children);
            }

    @Override
            public int hashCode() {
                int hash = 0;
                hash = 31 * hash + Objects.hashCode(common);
                hash = 31 * hash + Objects.hashCode(edge);
                hash = 31 * hash + Objects.hashCode(children);
                return hash;
            }

    @Override
            public String toString() {
                return "SideTabElement" + '[' +
                                "common=" + common +
                                ", edge=" + edge +
                                ", children=" + children +
                        ']';
            }
}
