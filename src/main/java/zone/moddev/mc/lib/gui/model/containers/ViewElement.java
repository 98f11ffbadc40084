/*
 * Lays out a view's root element as a vertical stack of child elements, with a 13-unit header band
 * on top when a title is present or when the layout context reports a header for this element.
 * measure and childLayout both call header with the same TextMeasure, so the reported size and the
 * child positions agree on where the body starts. The stacking argument of 4 is passed both to
 * ElementLayouts.stack when measuring and to stackPositions when placing. The element is immutable
 * and compared by value over its common settings, title and children.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.LayoutContext;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Text;

/** View root: optional header title above a vertically stacked body. */
public class ViewElement implements Element {
    private final Common common;
    private final Optional<Text> title;
    private final List<Element> children;

    public ViewElement(Common common, Optional<Text> title, List<Element> children) {
        // Copies into an unmodifiable list before the field is set, so later changes to the
        // caller's list never reach this element; List.copyOf rejects a null list or null entries.
        children = List.copyOf(children);
        this.common = common;
        this.title = title;
        this.children = children;
    }

    /**
     * Returns 13 when a title exists, or when the measure is a LayoutContext that reports a header
     * for this element; a plain TextMeasure with no title gives 0.
     */
    private int header(TextMeasure text) {
        return title.isPresent() || text instanceof LayoutContext context && context.hasHeader(this) ? 13 : 0;
    }

    @Override
    public int[] measure(TextMeasure text) {
        // inner holds the stacked children's width at index 0 and height at index 1.
        var inner = ElementLayouts.stack(children, 4, text);
        // Width is the larger of the body width and the title width plus 12: a 100-wide body with
        // a 50-wide title stays 100, but a 120-wide title gives 132; height adds the header band.
        return new int[] {
                Math.max(inner[0], title.map(text::width).orElse(0) + 12),
                inner[1] + header(text)
        };
    }

    @Override
    public Map<Element, Rect> childLayout(Rect bounds, TextMeasure text) {
        // Child positions start at (0, top) relative to this element, not at bounds.x or bounds.y,
        // and the body loses the header height.
        var top = header(text);
        return ElementLayouts.stackPositions(
                children, new Rect(0, top, bounds.width(), bounds.height() - top), 4, text);
    }

    @Override
    public Common common() { return common; }
    public Optional<Text> title() { return title; }
    @Override
    public List<Element> children() { return children; }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // The exact class comparison means a subclass instance never equals a ViewElement.
        if (object == null || getClass() != object.getClass()) return false;
        var other = (ViewElement) object;
        return Objects.equals(common, other.common) && Objects.equals(title, other.title)
                && Objects.equals(children, other.children);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal elements hash alike.
        var hash = 0;
        hash = 31 * hash + Objects.hashCode(common);
        hash = 31 * hash + Objects.hashCode(title);
        hash = 31 * hash + Objects.hashCode(children);
        return hash;
    }

    @Override
    public String toString() {
        return "ViewElement[common=" + common + ", title=" + title + ", children=" + children + "]";
    }
}
