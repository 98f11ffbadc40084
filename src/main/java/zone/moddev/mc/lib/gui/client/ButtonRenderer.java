/*
 * Draws a button control: a background sprite picked from its flat style, enabled state and hover,
 * then centred text and a centred icon for the current value, a dark wash when disabled, and a
 * 5-pixel badge near the bottom-right corner.
 */
package zone.moddev.mc.lib.gui.client;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.ButtonControl;

public final class ButtonRenderer {
    private ButtonRenderer() {
    }

    public static void draw(final ButtonControl button, final ElementRenderers.Context c) {
        final var g = c.graphics();
        final Rect r = c.bounds();
        final boolean enabled = button.enabled(c.access().state());
        // Flat buttons have no disabled sprite; they switch to the highlighted one only when
        // enabled and hovered.
        ElementDrawing.sprite(g, button.flat() ? (enabled && c.hovered() ? "button_flat_highlighted" : "button_flat") :
                !enabled ? "minecraft:widget/button_disabled" : c.hovered() ? "minecraft:widget/button_highlighted" : "minecraft:widget/button", r);
        button.text().ifPresent(text -> g.drawCenteredString(
                c.access().font(), c.access().text(text), r.x() + r.width() / 2, r.y() + 6, enabled ? 0xFFFFFF : 0xA0A0A0));
        final int size = button.flat() ? 12 : 16;
        button.iconFor(c.value()).ifPresent(icon -> ElementDrawing.blit(g, icon, r.x() + (r.width() - size) / 2, r.y() + (r.height() - size) / 2, size, size));
        // The translucent fill comes after the text and icon, so it dims them too; the badge is
        // drawn later and stays undimmed.
        if (!enabled) {
            g.fill(r.x(), r.y(), r.right(), r.bottom(), 0x55000000);
        }
        button.badge(c.value(), c.maximum()).ifPresent(icon -> g.blitSprite(icon, r.right() - 6, r.bottom() - 6, 5, 5));
    }
}
