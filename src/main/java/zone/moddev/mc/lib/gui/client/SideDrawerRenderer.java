/*
 * Draws side drawer tabs and panels as tinted GUI sprites. An open drawer gets one panel covering
 * the frame of tab and body, then a darker rail strip, a one-pixel seam line on the side facing
 * the body, and finally the tab on top.
 */
package zone.moddev.mc.lib.gui.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.SideDrawerLayout;
import zone.moddev.mc.lib.gui.model.Edge;

public final class SideDrawerRenderer {
    private static final ResourceLocation TAB = ResourceLocation.parse("mmdlib:drawer_tab");
    private static final ResourceLocation PANEL = ResourceLocation.parse("mmdlib:drawer_panel");
    private SideDrawerRenderer() {
    }

    private static void sprite(GuiGraphics graphics, ResourceLocation sprite, Rect rect, int color) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The RGB bytes of color become the tint and its alpha byte is ignored. The colour is
        // reset afterwards so later draws are not tinted.
        graphics.setColor((color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F, 1);
        graphics.blitSprite(sprite, rect.x(), rect.y(), rect.width(), rect.height());
        graphics.setColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
    }

    public static void tab(GuiGraphics graphics, Rect tab, int color) {
        sprite(graphics, TAB, tab, color);
    }

    public static void panel(GuiGraphics graphics, Rect body, int color) {
        sprite(graphics, PANEL, body, color);
    }

    public static void open(GuiGraphics graphics, Rect tab, Rect body, Edge edge, int color) {
        Rect whole = SideDrawerLayout.frame(tab, body);
        sprite(graphics, PANEL, whole, color);
        // Masking the low bits before each shift stops one channel from spilling into the next,
        // giving half plus a quarter, about 75% brightness. For example 0x808080 becomes 0x40+0x20
        // per channel, which is 0x606060.
        int rail = 0xff000000 | (((color & 0xfe_fefe) >> 1) + ((color & 0xfc_fcfc) >> 2));
        // The rail spans the tab's width and the body's height, each inset by 2 pixels.
        graphics.fill(tab.x() + 2, body.y() + 2, tab.right() - 2, body.bottom() - 2, rail);
        // If the body lies to the right of the tab, the seam uses the tab's last column; otherwise
        // it uses the tab's first column.
        int seam = body.x() >= tab.right() ? tab.right() - 1 : tab.x();
        graphics.fill(seam, body.y() + 2, seam + 1, body.bottom() - 2, 0xff000000 | ((color & 0xfe_fefe) >> 1));
        // The tab is drawn last so it sits over the panel and the rail.
        tab(graphics, tab, color);
    }

}
