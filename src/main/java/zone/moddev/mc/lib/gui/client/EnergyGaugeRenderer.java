/*
 * Draws an energy gauge as a shaded background plus a row of LED segments, lit in proportion to
 * the ratio. The helpers map cross and along offsets onto either axis, and in vertical mode the
 * along offsets count upward from the bottom.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Orientation;
import zone.moddev.mc.lib.gui.model.elements.EnergyGaugeElement;

final class EnergyGaugeRenderer {
    private static final int LONG = 10, SAMPLE_SIZE = 5; 
    private static final int[] BAR_LIGHT = {4, 12, 18, 12, 5, 0, 0, -2, -4, -6, -10, -16};

    private EnergyGaugeRenderer() {}

    static void draw(GuiGraphics g, Rect r, EnergyGaugeElement gauge, double ratio) {
        draw(g, r, gauge, ratio, Optional.empty());
    }

    static void draw(GuiGraphics g, Rect r, EnergyGaugeElement gauge, double ratio, Optional<Integer> groupColour) { 
        boolean vertical = gauge.orientation() == Orientation.VERTICAL;
        int length = vertical ? r.height() : r.width();

        // Background with highlights & shadows.
        GaugeRenderer.background(g, r, vertical, groupColour);

        // Energy indicator with leds.
        int inside = length - 4;
        // The number of lit pixels inside the 2-pixel border on each end.
        int charged = (int) Math.round(inside * ratio);
        // Splits the space into segments with 1-pixel gaps; for inside 36: count 8, available 29,
        // sizes 4,4,4,4,4,3,3,3, which with 7 gaps adds up to 36.
        int count = Math.max(1, (inside + SAMPLE_SIZE) / SAMPLE_SIZE);
        int available = inside - (count - 1);
        int position = 0;
        for (int i = 0; i < count; i++) {
            int size = available / count + (i < available % count ? 1 : 0);
            // The lit part of this segment, clamped to between 0 and the segment size.
            int lit = Math.max(0, Math.min(size, charged - position));
            if (lit > 0) {
                // Twelve 1-pixel strips across the bar, each shaded by its BAR_LIGHT entry to give
                // a rounded look.
                for (int x = 0; x < BAR_LIGHT.length; x++) {
                    fill(g, r, vertical, 3 + x, 2 + position, 1, lit, shade(gauge.color(), BAR_LIGHT[x]));
                }
                // The dark edge and the bright edge are drawn only when the lit run is long enough
                // to hold them.
                if (lit >= 3) {
                    fill(g, r, vertical, 3, 2 + position, LONG + 2, 1, shade(gauge.color(), -22));
                }
                if (lit >= 2) {
                    fill(g, r, vertical, 4, 1 + position + lit, LONG, 1, shade(gauge.color(), 28));
                }
            }
            position += size + 1;
        }
    }

    
    /**
     * Blends each RGB channel toward white for positive light or black for negative light by
     * |light| percent and keeps alpha; a channel of 100 at light 50 becomes 100 + 155*50/100 =
     * 177.
     */
    private static int shade(int color, int light) {
        int result = color & 0xff_00_00_00, target = light > 0 ? 0xff : 0x00, shift = 0; 
        for (; shift <= 16; shift += 8) {
            int channel = (color >>> shift) & 0xff;
            channel += (target - channel) * Math.abs(light) / 100; 
            result |= channel << shift;
        } 
        return result;
    }
 
    /**
     * Sizes of zero or less draw nothing.
     */
    private static void fill(GuiGraphics g, Rect r, boolean vertical, int cross, int along, int width, int length, int color) {
        if (width <= 0 || length <= 0) return;
        if (vertical) {
            g.fill(r.x() + cross, r.bottom() - along - length, r.x() + cross + width, r.bottom() - along, color);
        } else { 
            g.fill(r.x() + along, r.y() + cross, r.x() + along + length, r.y() + cross + width, color);
        }
    }
}
