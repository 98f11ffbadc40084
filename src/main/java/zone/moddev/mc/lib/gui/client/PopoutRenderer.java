/*
 * Static entry points the element renderers use for popout elements. The tab always draws, while
 * the body draws only when the screen's drawer yields a Presentation, which the drawer does only
 * while open and visible.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.PopoutElement;

public final class PopoutRenderer {
    private PopoutRenderer() {
    }

    public record Presentation(
            Rect body,
            List<FormattedCharSequence> lines,
            int scroll
    ) {
        public Presentation {
            // List.copyOf stores an unmodifiable copy and rejects null lines, so later changes to
            // the caller's list do not reach the renderer.
            lines = List.copyOf(lines);
        }
    }

    public static void tab(final PopoutElement element, final ElementRenderers.Context context) {
        PopoutDrawer.drawTab(element, context);
    }

    public static void body(final PopoutElement element, final ElementRenderers.Context context) {
        context.access().drawerPresentation(
                element,
                Presentation.class
        ).ifPresent(presentation -> PopoutDrawer.drawBody(
                element,
                context,
                presentation
        ));
    }
}
