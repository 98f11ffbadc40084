/*
 * Small drawing and data helpers shared by the filter widgets.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;

import zone.moddev.mc.lib.gui.layout.Rect;

final class FilterDrawing {
    private FilterDrawing() {}

    /**
     * Any value that is not a tag gives a new empty tag, so callers never receive null.
     */
    static CompoundTag configuration(Object value) {
        return value instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /**
     * Three 1-pixel columns, each one pixel shorter at both ends than the last; forward puts the
     * tallest column on the left, so the tip points right.
     */
    static void arrow(GuiGraphics g, Rect r, boolean forward) {
        for (int i = 0; i < 3; i++) {
            int d = forward ? i : 2 - i;
            g.fill(r.x() + d, r.y() + i, r.x() + d + 1, r.bottom() - i, 0xFFEEEEEE);
        }
    }

    static void button(GuiGraphics g, Rect r) { ElementDrawing.sprite(g, "slot", r); }
}
