/*
 * Draws container inventory text and container slot cells. The inventory renderer paints only the
 * headings and the per-slot labels, each placed relative to the element's bounds. A slot shows a
 * placeholder string when unavailable; otherwise it draws the slot background through a shared
 * SlotRenderer, then an optional scaled item, then a translucent white highlight.
 */
package zone.moddev.mc.lib.gui.client;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.containers.ContainerInventoryElement;
import zone.moddev.mc.lib.gui.model.elements.ContainerSlotElement;

final class ContainerCellRenderer {
    private static final SlotRenderer SLOTS = new SlotRenderer();

    private ContainerCellRenderer() {
    }

    static void inventory(final ContainerInventoryElement element, final ElementRenderers.Context c) {
        final var headings = element.headings();
        for (int i = 0; i < headings.size(); i++) {
            label(c, headings.get(i).getString(), element.headingBounds(i));
        }
        for (final var slot : element.slots()) {
            label(c, element.cellLabel(slot).getString(), element.labelBounds(slot));
        }
    }

    private static void label(final ElementRenderers.Context c, final String text, final Rect relative) {
        final var font = c.access().font();
        // plainSubstrByWidth cuts the text to what fits in the rectangle's width in pixels, so
        // long labels are truncated instead of overflowing.
        c.graphics().drawString(font, font.plainSubstrByWidth(text, relative.width()),
                c.bounds().x() + relative.x(), c.bounds().y() + relative.y(), 0xFF404040, false);
    }

    static void slot(final ContainerSlotElement element, final ElementRenderers.Context c) {
        final var g = c.graphics();
        final Rect b = c.bounds();
        if (!element.available()) {
            g.drawString(c.access().font(), element.placeholder(), b.x() + 6, b.y() + 5, 0xFF666666, false);
            return;
        }
        final var contents = c.access().contents(element);
        SLOTS.draw(g, b, element, contents, c.access().hint(element), c.access().groupColour(element));
        final int[] xy = element.itemPosition(b);
        // The item area starts as a 16x16 rectangle at the element's item position; the native
        // item bounds and the highlight bounds are both derived from it.
        final Rect original = new Rect(xy[0], xy[1], 16, 16);
        final Rect item = element.nativeBounds(original);
        if (element.renderNative() && !contents.isEmpty()) {
            // The pose push is popped in finally so that an exception while drawing the item does
            // not leave the translate and scale applied to later drawing.
            g.pose().pushPose();
            try {
                g.pose().translate(item.x(), item.y(), 0F);
                // Items draw at 16x16, so native bounds of 24x24 give a scale of 1.5 around the
                // translated origin.
                g.pose().scale(item.width() / 16F, item.height() / 16F, 1F);
                g.renderItem(contents, 0, 0);
                g.renderItemDecorations(c.access().font(), contents, 0, 0);
            } finally {
                g.pose().popPose();
            }
        }
        // The highlight shows when the mouse is inside the cell's hit bounds, or when the current
        // value is a Display marked as selected.
        if (element.cellHitBounds(b).contains(c.mouseX(), c.mouseY())
                || c.value() instanceof ContainerSlotElement.Display display && display.selected()) {
            final Rect hit = element.highlightBounds(original);
            g.fill(hit.x(), hit.y(), hit.right(), hit.bottom(), 0x80FFFFFF);
        }
    }
}
