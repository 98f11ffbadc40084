/*
 * Describes a coloured rectangular outline drawn around element bounds, pushed outward by outset
 * pixels on every side. The three factories all use an outset of 2; render never reads kind.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;

import zone.moddev.mc.lib.gui.layout.Rect;

public record ElementHighlight(Kind kind, int colour, int outset) {
    public enum Kind { DECORATION, EMPHASIS, SELECTION }
    public ElementHighlight { Objects.requireNonNull(kind); if (outset < 0) throw new IllegalArgumentException("Highlight outset must not be negative"); }
    public static ElementHighlight decoration(int colour) { return new ElementHighlight(Kind.DECORATION, colour, 2); }
    public static ElementHighlight emphasis(int colour) { return new ElementHighlight(Kind.EMPHASIS, colour, 2); }
    public static ElementHighlight selection(int colour) { return new ElementHighlight(Kind.SELECTION, colour, 2); }
    /**
     * For example, bounds (10, 20, 30, 40) with outset 2 give (8, 18, 34, 44).
     */
    public Rect outline(Rect bounds) { return new Rect(bounds.x() - outset, bounds.y() - outset,
            bounds.width() + 2 * outset, bounds.height() + 2 * outset); }

    public void render(GuiGraphics graphics, Rect bounds) {
        Rect r = outline(bounds);
        graphics.renderOutline(r.x(), r.y(), r.width(), r.height(), colour);
    }
}
