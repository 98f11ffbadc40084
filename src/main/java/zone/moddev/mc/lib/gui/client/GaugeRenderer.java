/*
 * Draws tank and progress gauges as an 18-pixel-wide textured shell whose fill grows from the
 * bottom (vertical) or from the left (horizontal). tank turns a tank plan into a Reservation: the
 * part of the stored fluid about to be taken and the amount about to be added, both as fractions
 * of capacity. drawGauge stacks the body shell, solid and ghosted fill bands, glass overlays split
 * at the fill line, and tick marks. Horizontal gauges reuse the vertical textures by turning the
 * pose a quarter turn. Each entry point snapshots GL blend, depth and colour state and restores it
 * afterwards.
 */
package zone.moddev.mc.lib.gui.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.GaugeFill;
import zone.moddev.mc.lib.gui.model.Orientation;
import zone.moddev.mc.lib.gui.model.elements.FluidTankElement;
import zone.moddev.mc.lib.machine.ingredient.FluidAmount;
import zone.moddev.mc.lib.machine.inventory.TankPlan;
import zone.moddev.mc.lib.machine.neoforge.FluidStacks;

final class GaugeRenderer {
    /**
     * Opacity of the ghosted bands: fluid reserved for input and previewed output.
     */
    private static final float GHOST_OPACITY = .45F;

    private GaugeRenderer() {
    }

    /**
     * A reservation is built only when the plan isn't NONE and the maximum is a positive number;
     * otherwise the gauge draws with no ghost bands.
     */
    static void tank(FluidTankElement element, ElementRenderers.Context context) {
        var plan = context.tankPlan(element.tank());
        var reservation = Reservation.NONE;
        if (!plan.isNone() && context.maximum() instanceof Number maxValue && maxValue.doubleValue() > 0) {
            // A value that isn't a FluidStack counts as nothing stored, so no input is reserved.
            int stored = context.value() instanceof FluidStack fluid ? fluid.getAmount() : 0;
            var add = plan.add();
            // Input is capped at what is stored, so the ghost never outgrows the fill. Example:
            // capacity 8000, 4000 stored, a plan taking 1000 and adding 2000 gives input 0.125 and
            // output 0.25.
            reservation = new Reservation(Math.min(stored, plan.take()) / maxValue.doubleValue(),
                    add.isEmpty() ? 0 : add.amount() / maxValue.doubleValue(),
                    add.isEmpty() ? null : element.fill(FluidStacks.stack(add)));
        }
        draw(context.graphics(), context.bounds(), element.orientation(),
                element.fill(context.value()), context.ratio(), context.groupColour(), reservation);
    }

    static void background(GuiGraphics graphics, Rect bounds, boolean vertical) {
        background(graphics, bounds, vertical, Optional.empty());
    }

    /**
     * The nested finally restores the captured state even if the flush throws.
     */
    static void background(GuiGraphics graphics, Rect bounds, boolean vertical, Optional<Integer> groupColour) {
        var previous = RenderState.capture();
        try {
            int length = vertical ? bounds.height() : bounds.width();
            shell(graphics, bounds, vertical, length, "body", 1F,
                    ElementDrawing.backgroundTint(0xffffff, groupColour));
        } finally {
            try {
                graphics.flush();
            } finally {
                previous.restore();
            }
        }
    }

    static void draw(GuiGraphics graphics, Rect bounds, Orientation orientation, GaugeFill fill, double fraction) {
        draw(graphics, bounds, orientation, fill, fraction, Optional.empty());
    }

    static void draw(GuiGraphics graphics, Rect bounds, Orientation orientation, GaugeFill fill, double fraction,
                     Optional<Integer> groupColour) {
        draw(graphics, bounds, orientation, fill, fraction, groupColour, Reservation.NONE);
    }

    private static void draw(GuiGraphics graphics, Rect bounds, Orientation orientation, GaugeFill fill,
                             double fraction, Optional<Integer> groupColour, Reservation reservation) {
        var previous = RenderState.capture();
        try {
            // Queued draws are committed before the colour is reset to white, so they keep the
            // caller's colour.
            graphics.flush();
            graphics.setColor(1, 1, 1, 1);
            drawGauge(graphics, bounds, orientation, fill, fraction, groupColour, reservation);
        } finally {
            try {
                graphics.flush();
            } finally {
                previous.restore();
            }
        }
    }

    private static void drawGauge(GuiGraphics graphics, Rect bounds, Orientation orientation, GaugeFill fill,
                                  double fraction, Optional<Integer> groupColour, Reservation reservation) {
        boolean vertical = orientation == Orientation.VERTICAL;
        int length = vertical ? bounds.height() : bounds.width();
        shell(graphics, bounds, vertical, length, "body", 1F,
                ElementDrawing.backgroundTint(0xffffff, groupColour));

        // Reserved input is drawn faded at the top of the fill; pending output is previewed above it.
        int inside = length - 2;
        // Fill length in pixels over the inside (length minus a one-pixel border at each end).
        // Reserved input forces at least one pixel, so the ghost shows even for a tiny fill.
        int stored = Math.max(reservation.input() > 0 && fraction > 0 ? 1 : 0,
                (int) Math.round(inside * fraction));
        double afterInput = Math.max(0, fraction - reservation.input());
        // base is the solid part; with reserved input it stops at least one pixel below stored.
        // Example: inside 50, fraction 0.5, input 0.125 gives stored 25 and base min(24,
        // round(18.75)) = 19.
        int base = reservation.input() > 0 && stored > 0
                ? Math.min(stored - 1, (int) Math.round(inside * afterInput)) : stored;
        // The preview stacks on what remains after input, takes at least one pixel and is capped
        // at the inside; with output 0.25 the example gives round(50 × 0.625) = 31.
        int total = reservation.output() > 0 ? Math.min(inside,
                Math.max(base + 1, (int) Math.round(inside * Math.min(1D, afterInput + reservation.output())))) : base;
        // Where the input ghost and the output preview overlap, they share rows side by side:
        // input on the left half, output on the right.
        boolean split = base < stored && total > base;
        band(graphics, bounds, vertical, fill, 0, base, 1F, BandWidth.FULL);
        band(graphics, bounds, vertical, fill, base, stored, GHOST_OPACITY, split ? BandWidth.INPUT_HALF : BandWidth.FULL);
        if (total > base) {
            // reservation.fill() is read only here, where output is positive, so NONE's null fill
            // is never used.
            band(graphics, bounds, vertical, reservation.fill(), base, total, GHOST_OPACITY,
                    split ? BandWidth.OUTPUT_HALF : BandWidth.FULL);
        }

        // Glass above the fill is drawn faint, clipped to the empty rows.
        if (stored < length - 2) {
            if (vertical) {
                graphics.enableScissor(bounds.x(), bounds.y(), bounds.right(), bounds.bottom() - 1 - stored);
            } else {
                graphics.enableScissor(bounds.x() + 1 + stored, bounds.y(), bounds.right(), bounds.bottom());
            }
            try {
                shell(graphics, bounds, vertical, length, "glass", .35F);
            } finally {
                graphics.disableScissor();
            }
        }
        // Glass over the fill is drawn at full alpha, clipped to the filled rows between the
        // borders.
        if (stored > 0) {
            if (vertical) {
                graphics.enableScissor(bounds.x(), bounds.bottom() - 1 - stored, bounds.right(), bounds.bottom() - 1);
            } else {
                graphics.enableScissor(bounds.x() + 1, bounds.y(), bounds.x() + 1 + stored, bounds.bottom());
            }
            try {
                shell(graphics, bounds, vertical, length, "glass");
            } finally {
                graphics.disableScissor();
            }
        }

        // Tick marks every twentieth; minor ticks are dropped when the gauge is too short for them.
        for (int quarter = 1; quarter < 20; quarter++) {
            // Quarter marks (5, 10 and 15 twentieths) are always drawn.
            boolean major = quarter == 5 || quarter == 10 || quarter == 15;
            // Odd twentieths are dropped when they would be under 3 pixels apart, and all minor
            // ticks when tenths would be; inside 50 gives 2.5, so only tenths and quarters remain.
            if (!major && (inside / 20f < 3 && quarter % 2 != 0
                    || inside / 10f < 3)) {
                continue;
            }
            int dash = major ? 7 : quarter % 2 == 0 ? 3 : 2;
            // position counts down from the top; inside 50 and quarter 5 give round(12.5) = 13 and
            // position 38.
            int position = 1 + inside - Math.round(inside * quarter / 20f);
            // Horizontal gauges mirror the position so ticks count from the left: position 38 on
            // length 52 lands 13 pixels in.
            int x = vertical ? bounds.x() + 1 : bounds.x() + length - 1 - position;
            int y = vertical ? bounds.y() + position : bounds.y() + 1;
            // A dark copy offset one pixel is drawn first as a shadow, then the light tick over
            // it.
            graphics.fill(x, y + 1, x + (vertical ? dash : 1), y + 1 + (vertical ? 1 : dash), 0x59000000);
            graphics.fill(x, y, x + (vertical ? dash : 1), y + (vertical ? 1 : dash), 0xd9eef3f6);
        }
    }

    private static void band(GuiGraphics graphics, Rect bounds, boolean vertical, GaugeFill fill,
                             int start, int end, float opacity, BandWidth width) {
        if (start >= end) {
            return;
        }
        int length = vertical ? bounds.height() : bounds.width();
        FluidStack fluid = fill.fluid().orElse(null);
        // An explicit fill colour wins over the fluid's client tint.
        int tint = fill.colour().orElseGet(
                () -> IClientFluidTypeExtensions.of(fluid.getFluid()).getTintColor(fluid));
        // Without a fluid the colour's own alpha is ignored and taken as opaque; with one, the
        // tint's alpha is used. Either is then scaled by opacity.
        int alpha = fluid == null ? 255 : tint >>> 24;
        int colour = (Math.round(alpha * opacity) << 24) | (tint & 0xffffff);
        for (int position = start; position < end; position++) {
            // Row in the gauge's top-down coordinates; position 0 maps to length - 2, the row just
            // above the bottom border.
            int y = length - 2 - position;
            // The first and last interior rows sit one pixel further in than the rest.
            int inset = y == 1 || y == length - 2 ? 2 : 1;
            // The 18-pixel width splits at 9: INPUT_HALF keeps the left part and OUTPUT_HALF the
            // right.
            int left = width == BandWidth.OUTPUT_HALF ? 9 : inset;
            int right = width == BandWidth.INPUT_HALF ? 9 : 18 - inset;
            // Horizontal strips are one-pixel columns stepping right from the left border, with
            // the insets applied across the height.
            Rect strip = vertical ? new Rect(bounds.x() + left, bounds.y() + y, right - left, 1)
                    : new Rect(bounds.x() + 1 + position, bounds.y() + left, 1, right - left);
            if (fluid != null) {
                fluid(graphics, strip, bounds, fluid, colour);
            } else {
                graphics.fill(strip.x(), strip.y(), strip.right(), strip.bottom(), colour);
            }
            // The band's topmost row gets a white highlight, about 30% opaque at full opacity;
            // horizontal bands get none.
            if (vertical && position == end - 1) {
                graphics.fill(strip.x(), strip.y(), strip.right(), strip.bottom(),
                        (Math.round(77F * opacity) << 24) | 0xffffff);
            }
        }
    }

    private static void shell(GuiGraphics graphics, Rect bounds, boolean vertical, int length, String layer) {
        shell(graphics, bounds, vertical, length, layer, 1F);
    }

    private static void shell(GuiGraphics graphics, Rect bounds, boolean vertical, int length, String layer,
                              float alpha) {
        shell(graphics, bounds, vertical, length, layer, alpha, 0xffffff);
    }

    /**
     * Stacks a 5-pixel top cap, one-pixel middle rows and a bottom cap of the named layer along
     * length, tinted and at the given alpha.
     */
    private static void shell(GuiGraphics graphics, Rect bounds, boolean vertical, int length, String layer,
                              float alpha, int tint) {
        graphics.flush();
        graphics.setColor(((tint >> 16) & 0xff) / 255f, ((tint >> 8) & 0xff) / 255f,
                (tint & 0xff) / 255f, alpha);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.pose().pushPose();
        try {
            if (vertical) {
                graphics.pose().translate(bounds.x(), bounds.y(), 0);
            } else {
                graphics.pose().translate(bounds.x() + length, bounds.y(), 0);
                graphics.pose().mulPose(new Quaternionf().rotationZ(Mth.HALF_PI));
            }
            // Gauges shorter than 10 shrink the caps to half the length so the two caps don't
            // overlap.
            int edge = Math.min(5, length / 2);
            graphics.blit(ResourceLocation.parse("mmdlib:textures/gui/gauge/" + layer + "_top.png"), 0, 0, 0F, 0F, 18, edge, 18, 5);
            for (int y = edge; y < length - edge; y++) {
                graphics.blit(ResourceLocation.parse("mmdlib:textures/gui/gauge/" + layer + "_middle.png"), 0, y, 0F, 0F, 18, 1, 18, 1);
            }
            // The bottom cap reads from v = 5 - edge, so a shrunk cap keeps its lowest rows.
            graphics.blit(ResourceLocation.parse("mmdlib:textures/gui/gauge/" + layer + "_bottom.png"), 0, length - edge, 0F, 5F - edge, 18, edge, 18, 5);
        } finally {
            // Pose, blend and colour are reset even if a blit throws.
            graphics.pose().popPose();
            RenderSystem.disableBlend();
            graphics.setColor(1, 1, 1, 1);
        }
    }

    /**
     * Tiles the still sprite in 16-pixel steps from the gauge origin, not the strip, so
     * neighbouring one-pixel strips line up into one continuous texture; only tiles that overlap
     * the strip are blitted, and the scissor trims them to it.
     */
    private static void fluid(GuiGraphics graphics, Rect strip, Rect value, FluidStack fluid, int tint) {
        ResourceLocation id = IClientFluidTypeExtensions.of(fluid.getFluid()).getStillTexture(fluid);
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(id);
        // The tint's alpha becomes the shader alpha, which is how ghost bands fade the sprite.
        graphics.setColor(((tint >> 16) & 0xff) / 255f, ((tint >> 8) & 0xff) / 255f,
                (tint & 0xff) / 255f, (tint >>> 24) / 255f);
        graphics.enableScissor(strip.x(), strip.y(), strip.right(), strip.bottom());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (int x = value.x(); x < value.right(); x += 16) {
            for (int y = value.y(); y < value.bottom(); y += 16) {
                if (x + 16 > strip.x() && x < strip.right() && y + 16 > strip.y() && y < strip.bottom()) {
                    graphics.blit(x, y, 0, 16, 16, sprite);
                }
            }
        }
        graphics.disableScissor();
        RenderSystem.disableBlend();
        graphics.setColor(1, 1, 1, 1);
    }

    /**
     * Which part of the 18-pixel width a band covers.
     */
    private enum BandWidth {FULL, INPUT_HALF, OUTPUT_HALF}

    /**
     * Input and output are fractions of capacity; fill previews the added fluid and is null when
     * nothing is added.
     */
    private record Reservation(double input, double output, GaugeFill fill) {
        static final Reservation NONE = new Reservation(0, 0, null);
    }

    /**
     * Snapshot of blend enable, depth test, separate blend factors and shader colour. The colour
     * array is cloned so later colour changes don't alter the snapshot.
     */
    private record RenderState(boolean blend, boolean depth, int sourceRgb, int destinationRgb,
                               int sourceAlpha, int destinationAlpha, float[] color) {
        static RenderState capture() {
            return new RenderState(GL11.glIsEnabled(GL11.GL_BLEND), GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA), RenderSystem.getShaderColor().clone());
        }

        void restore() {
            RenderSystem.blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        }
    }
}
