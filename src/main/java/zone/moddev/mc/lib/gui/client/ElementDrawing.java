/*
 * Static drawing helpers for element renderers: tinting a colour by a group colour, drawing
 * sprites with blending around just the draw call, drawing sprites colour-tinted, and writing
 * captions in one fixed colour without a shadow.
 */
package zone.moddev.mc.lib.gui.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Text;

public final class ElementDrawing {
    private ElementDrawing() { }

    /** Darkens each channel of {@code tint} by the group colour: a zero group
     *  channel keeps 3/5 of it, a full one keeps all of it. */
    public static int backgroundTint(int tint, Optional<Integer> group) {
        if (group.isEmpty()) return tint;
        var tinted = group.get();
        var out = 0;
        // Shifts 0, 8 and 16 cover the three low channels; bits above them are never set in the
        // result, so any alpha in tint is dropped. A channel of 200 with dye 0 gives 200*765/255/5
        // = 120, and with dye 255 gives 200*1275/255/5 = 200.
        for (var shift = 0; shift <= 16; shift += 8) {
            var channel = (tint >> shift) & 0xFF;
            var dye = (tinted >> shift) & 0xFF;
            out |= (channel * (255 * 3 + 2 * dye) / 255 / 5) << shift;
        }
        return out;
    }

    public static void blit(GuiGraphics g, ResourceLocation sprite, int x, int y, int w, int h) {
        // Blending is switched on only for this one sprite and switched off afterwards.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blitSprite(sprite, x, y, w, h);
        RenderSystem.disableBlend();
    }

    public static void sprite(GuiGraphics g, String key, Rect r) {
        // Keys without a namespace get the mmdlib namespace, so "gauge" becomes "mmdlib:gauge".
        var id = key.contains(":") ? key : "mmdlib:" + key;
        blit(g, ResourceLocation.parse(id), r.x(), r.y(), r.width(), r.height());
    }

    /** Draws a sprite tinted by an 0xRRGGBB {@code hue}. */
    public static void tinted(GuiGraphics g, String key, Rect r, int hue) {
        // The colour multiplier is reset to white after drawing so later draws are not tinted.
        g.setColor(((hue >> 16) & 0xFF) / 255f, ((hue >> 8) & 0xFF) / 255f, (hue & 0xFF) / 255f, 1f);
        sprite(g, key, r);
        g.setColor(1f, 1f, 1f, 1f);
    }

    public static void caption(ElementRenderers.Context c, Text text, int x, int y) {
        caption(c, c.access().text(text), x, y);
    }

    public static void caption(ElementRenderers.Context c, Component text, int x, int y) {
        // Drawn with a fixed colour constant and the shadow turned off.
        c.graphics().drawString(c.access().font(), text, x, y, -12566464, false);
    }
}
