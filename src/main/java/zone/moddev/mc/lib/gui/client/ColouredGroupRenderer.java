/*
 * Draws a coloured group as an outline in the group's colour, around the rectangle the group
 * derives from the given bounds and highlight flag.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.client.gui.GuiGraphics;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.containers.ColouredGroupElement;

public final class ColouredGroupRenderer {
    private ColouredGroupRenderer() {
    }

    public static void draw(final ColouredGroupElement group, final GuiGraphics graphics, final Rect bounds, final boolean highlighted) {
        final Rect r = group.outline(bounds, highlighted);
        graphics.renderOutline(r.x(), r.y(), r.width(), r.height(), group.colour());
    }
}
