/*
 * Draws the decoration of container elements: a tinted group panel with a caption inset by its
 * padding, captions for radio groups and views, a back marker on a context that is not showing its
 * default view, and the side tab sprite.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.containers.ContextElement;
import zone.moddev.mc.lib.gui.model.containers.GroupElement;
import zone.moddev.mc.lib.gui.model.containers.RadioGroupElement;
import zone.moddev.mc.lib.gui.model.containers.SideTabElement;
import zone.moddev.mc.lib.gui.model.containers.ViewElement;

public final class ContainerElementRenderer {
    private ContainerElementRenderer() {
    }

    public static void group(final GroupElement element, final ElementRenderers.Context c) {
        final Rect r = c.bounds();
        // Without a tint the panel is tinted with 0xFFFFFF, full-intensity white.
        ElementDrawing.tinted(c.graphics(), "group", r, element.tint().orElse(0xFFFFFF));
        element.label().ifPresent(text -> ElementDrawing.caption(c, text, r.x() + element.padding(), r.y() + element.padding()));
    }

    public static void radioGroup(final RadioGroupElement element, final ElementRenderers.Context c) {
        element.label().ifPresent(text -> ElementDrawing.caption(c, text, c.bounds().x(), c.bounds().y()));
    }

    public static void view(final ViewElement element, final ElementRenderers.Context c) {
        // View titles start 12 pixels in from the left edge of the bounds.
        element.title().ifPresent(text -> ElementDrawing.caption(c, text, c.bounds().x() + 12, c.bounds().y()));
    }

    public static void context(final ContextElement element, final ElementRenderers.Context c) {
        final String selected = element.selected(c.access().state());
        // The default view must have an ID, or orElseThrow throws here. The marker appears
        // whenever the selected view's ID differs from it.
        if (!selected.equals(element.defaultView().common().id().orElseThrow())) {
            ElementDrawing.caption(c, Component.literal("‹"), c.bounds().x(), c.bounds().y());
        }
    }

    public static void sideTab(final SideTabElement element, final ElementRenderers.Context c) {
        final var g = c.graphics();
        final Rect r = c.bounds();
        if (element.edge() == Edge.RIGHT) {
            ElementDrawing.sprite(g, "side_tab", r);
            return;
        }
        // Other edges draw the same sprite mirrored horizontally
        g.pose().pushPose();
        try {
            // Translating to the right edge and then scaling x by -1 maps local x 0..width back
            // onto the tab's bounds in reverse. With x 10 and width 20, local 0 lands at 30 and
            // local 20 at 10.
            g.pose().translate(r.right(), r.y(), 0F);
            g.pose().scale(-1F, 1F, 1F);
            ElementDrawing.sprite(g, "side_tab", new Rect(0, 0, r.width(), r.height()));
        } finally {
            g.pose().popPose();
        }
    }
}
