/*
 * Static drawing for label, checkbox and radio elements, each using the bounds and value from the
 * renderer context. A label without a variable prints its fixed caption. A bound label wraps the
 * value's display text inside a clip. Checkbox and radio draw a 10-pixel state sprite with the
 * caption 14 pixels to its right.
 */
package zone.moddev.mc.lib.gui.client;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.CheckboxElement;
import zone.moddev.mc.lib.gui.model.elements.LabelElement;
import zone.moddev.mc.lib.gui.model.elements.RadioElement;

/** Shared drawing for label, checkbox and radio controls. */
public final class TextControlRenderer {
    private TextControlRenderer() {}

    public static void label(LabelElement element, ElementRenderers.Context c) {
        if (element.variable().isEmpty()) {
            ElementDrawing.caption(c, element.text(), c.bounds().x(), c.bounds().y());
            return;
        }
        // A bound label whose value is null draws nothing.
        if (c.value() == null) return;
        var text = element.displayLines(c.value());
        var r = c.bounds();
        c.graphics().enableScissor(r.x(), r.y(), r.right(), r.bottom());
        // The finally block releases the clip even if drawing throws.
        try {
            int y = r.y();
            for (var line : c.access().font().split(text, r.width())) {
                // Stops before a row would cross the bottom. Rows are lineHeight + 2 apart, so
                // with a 9 pixel font in a 30 pixel box rows start at 0 and 11, and the row at 22
                // is dropped because 31 > 30.
                if (y + c.access().font().lineHeight > r.bottom()) break;
                c.graphics().drawString(c.access().font(), line, r.x(), y,
                        0xff404040, false);
                y += c.access().font().lineHeight + 2;
            }
        } finally {
            c.graphics().disableScissor();
        }
    }

    public static void checkbox(CheckboxElement element, ElementRenderers.Context c) {
        var r = c.bounds();
        // Only Boolean.TRUE shows the checked sprite; null or any other value shows unchecked.
        ElementDrawing.sprite(c.graphics(), Boolean.TRUE.equals(c.value())
                ? "checkbox_selected" : "checkbox", new Rect(r.x(), r.y(), 10, 10));
        ElementDrawing.caption(c, element.text(), r.x() + 14, r.y() + 1);
    }

    public static boolean selected(RadioElement element, ElementRenderAccess access) {
        // Selected only when a parent option selection exists and selects this element; otherwise
        // false.
        return OptionSelection.parent(element, access)
                .map(selection -> selection.selected(element)).orElse(false);
    }

    public static void radio(RadioElement element, ElementRenderers.Context c) {
        var r = c.bounds();
        ElementDrawing.sprite(c.graphics(), selected(element, c.access())
                ? "radio_selected" : "radio", new Rect(r.x(), r.y(), 10, 10));
        ElementDrawing.caption(c, element.text(), r.x() + 14, r.y() + 1);
    }
}
