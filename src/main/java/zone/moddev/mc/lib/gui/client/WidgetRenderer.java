package zone.moddev.mc.lib.gui.client;

import net.minecraft.client.gui.GuiGraphics;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.CustomElement;

/**
 * Client-side drawing for one custom widget type.
 */
@FunctionalInterface
public interface WidgetRenderer {
    /**
     * Draws one custom element.
     *
     * @param context element-specific render context
     */
    void render(Context context);

    /**
     * Custom widget context derived from the standard element renderer.
     *
     * @param graphics   drawing context
     * @param widget     element definition
     * @param bounds     element bounds
     * @param value      current bound value
     * @param maximum    current maximum value
     * @param mouseX     cursor x position
     * @param mouseY     cursor y position
     * @param partialTick render partial tick
     */
    record Context(
            GuiGraphics graphics,
            CustomElement widget,
            Rect bounds,
            Object value,
            Object maximum,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        /**
         * Returns the filled ratio supplied by the custom element definition.
         */
        public double ratio() {
            // The element definition interprets value and maximum, which arrive as untyped
            // objects, and decides the ratio.
            return widget.fillRatio(value, maximum);
        }

        /**
         * Returns whether the cursor is inside the element bounds.
         */
        public boolean hovered() {
            // Uses the cursor position captured when this context was built.
            return bounds.contains(mouseX, mouseY);
        }
    }
}
