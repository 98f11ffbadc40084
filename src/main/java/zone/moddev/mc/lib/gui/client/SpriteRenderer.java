/*
 * Draws a sprite element as layers. Each layer is clipped to its own rectangle, tinted with an
 * ARGB colour and rotated about the centre of the bounds. The element builds the layers from
 * elapsed ticks and the ratio, so animation and progress change what is drawn.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Quaternionf;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.SpriteElement;

public final class SpriteRenderer {
    private SpriteRenderer() {
    }

    public static void draw(SpriteElement element, ElementRenderers.Context context) {
        Rect bounds = context.bounds();
        GuiGraphics g = context.graphics();
        for (var layer : element.layers(bounds, context.elapsedTicks(), context.ratio())) {
            // Clip rectangles are relative to the bounds and are moved to screen space here; empty
            // clips are skipped.
            Rect clip = layer.clip().offset(bounds.x(), bounds.y());
            if (clip.width() <= 0 || clip.height() <= 0) continue;
            g.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
            g.pose().pushPose();
            // The finally block restores colour, pose and scissor even if drawing throws, so later
            // elements are neither clipped nor tinted.
            try {
                int tint = layer.tint();
                g.setColor((tint >> 16 & 255) / 255F, (tint >> 8 & 255) / 255F,
                        (tint & 255) / 255F, (tint >>> 24 & 255) / 255F);
                // The layer moves to the centre of the bounds, rotates, then shifts back by half
                // its own size, so it stays centred and turns about its middle.
                g.pose().translate(bounds.x() + bounds.width() / 2F,
                        bounds.y() + bounds.height() / 2F, 0F);
                g.pose().mulPose(new Quaternionf().rotationZ(layer.rotation()));
                g.pose().translate(-layer.width() / 2F, -layer.height() / 2F, 0F);
                g.blitSprite(layer.sprite(), 0, 0, layer.width(), layer.height());
            } finally {
                g.setColor(1F, 1F, 1F, 1F);
                g.pose().popPose();
                g.disableScissor();
            }
        }
    }
}
