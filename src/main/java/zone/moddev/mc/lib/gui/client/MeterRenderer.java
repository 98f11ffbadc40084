/*
 * Draws a meter as a dark frame split into equal segments along its orientation, filling the first
 * segments by the context ratio and halving the colour of the rest.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.client.gui.GuiGraphics;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Orientation;
import zone.moddev.mc.lib.gui.model.elements.MeterElement;

/** Draws meters onto GuiGraphics. */
public final class MeterRenderer {
    private MeterRenderer() {}

    public static void draw(MeterElement m, ElementRenderers.Context c) {
        GuiGraphics g = c.graphics();
        Rect r = c.bounds();
        g.fill(r.x(), r.y(), r.right(), r.bottom(), m.gapColor().orElse(0xFF000000));
        boolean vertical = m.orientation() == Orientation.VERTICAL;
        int length = (vertical ? r.height() : r.width()) - 2;
        // For example, inner length 48, gap 1 and segment 4 give round(47 / 5) = 9 segments, and
        // always at least one.
        int count = Math.max(1, Math.round((float) (length - m.gap()) / (m.segment() + m.gap())));
        int space = length - m.gap() - count * m.gap();
        int pos = 1 + m.gap();
        for (int i = 0; i < count; i++) {
            // Spreads the leftover pixels over the first segments: 38 over 9 gives two of 5 and
            // seven of 4.
            int size = space / count + (i < space % count ? 1 : 0);
            // Unfilled segments stay opaque, with each colour channel halved; the mask keeps the
            // shift from carrying bits between channels.
            int color = i < Math.round(count * c.ratio())
                    ? m.color()
                    : 0xFF000000 | ((m.color() & 0xFEFEFE) >> 1) & 0x7F7F7F;
            if (vertical)
                g.fill(r.x() + 1, r.bottom() - pos - size, r.right() - 1, r.bottom() - pos, color);
            else g.fill(r.x() + pos, r.y() + 1, r.x() + pos + size, r.bottom() - 1, color);
            pos += size + m.gap();
        }
        // The compact frame is drawn over the segments.
        ElementDrawing.sprite(g, "compact_frame", r);
    }
}
