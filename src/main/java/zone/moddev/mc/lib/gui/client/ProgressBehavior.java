/*
 * Adds an output-blocked warning to progress elements. badge draws a warning sprite on the
 * element, and tooltip shows a red translated line, both only while outputBlocked holds for the
 * current state.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.ProgressElement;

final class ProgressBehavior extends DefaultElementBehavior {
    private static final ResourceLocation WARNING =
            ResourceLocation.parse("mmdlib:icon_error");
    private final ProgressElement element;

    ProgressBehavior(final ProgressElement element, final ElementAccess access) {
        super(access);
        this.element = element;
    }

    static void badge(final ProgressElement element, final ElementRenderers.Context c) {
        // The badge also needs a processor key; the tooltip checks only outputBlocked.
        if (element.processorKey().isEmpty() || !element.outputBlocked(c.access().state())) {
            return;
        }
        final Rect bounds = c.bounds();
        // The 8x8 sprite sits flush in the element's bottom-right corner.
        c.graphics().blitSprite(
                WARNING,
                bounds.right() - 8,
                bounds.bottom() - 8,
                8,
                8
        );
    }

    @Override
    public List<Component> tooltip(final int x, final int y) {
        return element.outputBlocked(access.presentation().state())
                ? List.of(Component.translatable(
                "screen.mmdlib.progress.output_blocked"
        ).withStyle(ChatFormatting.RED))
                : List.of();
    }
}
