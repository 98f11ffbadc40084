/*
 * Strategy for painting a highlight request in given bounds; OUTLINE simply hands the graphics and
 * bounds to the request's own render.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.client.gui.GuiGraphics;

import zone.moddev.mc.lib.gui.layout.Rect;

/**
 * Paints one element highlight.
 */
@FunctionalInterface
public interface HighlightPresentation {
    HighlightPresentation OUTLINE = (graphics, bounds, request) -> request.render(graphics, bounds);

    void highlight(GuiGraphics graphics, Rect bounds, ElementHighlight request);
}
