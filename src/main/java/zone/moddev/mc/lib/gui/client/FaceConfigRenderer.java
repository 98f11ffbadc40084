/*
 * Draws the side-configuration tile for one face of a block entity and returns the name of the
 * block on that face. The tile's colour and edges show input, output, both or neither; the
 * neighbouring block is drawn as a small 3D model on top of it, and the mode icons are drawn last
 * above everything. A static helper draws a greyed tile with a cross for faces that cannot be
 * configured. Each instance keeps a cache of faded render types that is reused across frames.
 */
package zone.moddev.mc.lib.gui.client;

import com.mojang.math.Axis;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import zone.moddev.mc.lib.gui.layout.Rect;

final class FaceConfigRenderer {
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Keyed by render type identity, so each faded variant is built once and then reused.
     */
    private final Map<RenderType, RenderType> fadedNeighbours = new IdentityHashMap<>();

    static void unavailable(GuiGraphics g, Rect r) {
        var p = g.pose();
        p.pushPose();
        p.translate(0, 0, 220);
        g.fill(r.x() + 1, r.y() + 1, r.right() - 1, r.bottom() - 1, 0xFF8B8B8B);
        g.renderOutline(r.x(), r.y(), r.width(), r.height(), 0xFF777777);
        // The cross spans half of the shorter side and is centred; on an 18 by 18 tile it is 9
        // pixels wide with an offset of 4.
        int size = Math.max(1, Math.min(r.width(), r.height()) / 2);
        int x = r.x() + (r.width() - size) / 2, y = r.y() + (r.height() - size) / 2;
        for (int i = 0; i < size; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, 0xFF686868);
            g.fill(x + size - 1 - i, y + i, x + size - i, y + i + 1, 0xFF686868);
        }
        p.popPose();
    }

    Component render(GuiGraphics g, Rect r, BlockEntity entity, Direction direction, boolean input, boolean output) {
        // A face with neither mode counts as disabled and gets a semi-transparent fill.
        boolean disabled = !input && !output;
        g.fill(r.x() + 1, r.y() + 1, r.right() - 1, r.bottom() - 1, disabled ? 0xBF8B8B8B : 0xFF8B8B8B);
        int green = 0xFF30E050, orange = 0xFFFF8A00, greenWash = 0x3830E050, orangeWash = 0x38FF8A00;
        // In both modes a diagonal split moves one pixel left on each row, giving green at the top
        // left and orange at the bottom right, with matching edges.
        if (input && output) {
            for (int row = 0; row < r.height() - 2; row++) {
                int split = r.right() - 1 - row, y = r.y() + 1 + row;
                g.fill(r.x() + 1, y, split, y + 1, greenWash);
                g.fill(split, y, r.right() - 1, y + 1, orangeWash);
            }
            g.fill(r.x(), r.y(), r.right() - 1, r.y() + 1, green);
            g.fill(r.x(), r.y() + 1, r.x() + 1, r.bottom() - 1, green);
            g.fill(r.right() - 1, r.y(), r.right(), r.bottom(), orange);
            g.fill(r.x(), r.bottom() - 1, r.right() - 1, r.bottom(), orange);
        } else {
            if (!disabled) g.fill(r.x() + 1, r.y() + 1, r.right() - 1, r.bottom() - 1,
                input ? greenWash : orangeWash);
            g.renderOutline(r.x(), r.y(), r.width(), r.height(), disabled ? 0xBF555555 : input ? green : orange);
        }

        var level = entity.getLevel();
        var pos = entity.getBlockPos().relative(direction);
        // Stays "unloaded" when there is no level or the neighbouring chunk is not loaded.
        Component neighbour = Component.translatable("screen.mmdlib.automation.unloaded");
        if (level != null && level.hasChunkAt(pos)) {
            var state = level.getBlockState(pos);
            neighbour = state.isAir() ? Component.translatable("screen.mmdlib.automation.empty") : state.getBlock().getName();
            if (!state.isAir()) {
                var p = g.pose();
                p.pushPose();
                try {
                    // Flushes the batched GUI geometry before the block is rendered and again
                    // after it, so the block draws in order with the tile.
                    g.flush();
                    p.translate(r.x() + 9, r.y() + 9, 150f);
                    // The negative Y scale flips the model to match GUI coordinates, where Y grows
                    // downward; the two rotations give an angled view, and the last translate
                    // centres the unit block on the origin.
                    p.scale(7.5f, -7.5f, 7.5f);
                    p.mulPose(Axis.XP.rotationDegrees(30));
                    p.mulPose(Axis.YP.rotationDegrees(225));
                    p.translate(-.5, -.5, -.5);
                    // For a disabled face, every render type is replaced by a faded variant at
                    // 0.75, and the block is drawn at full brightness.
                    mc.getBlockRenderer().renderSingleBlock(state, p, disabled
                            ? type -> g.bufferSource().getBuffer(fadedNeighbours.computeIfAbsent(type,
                            original -> GhostItems.fade(original, .75F)))
                            : g.bufferSource(), 0xF000F0, OverlayTexture.NO_OVERLAY);
                    g.flush();
                } catch (RuntimeException ignored) {
                    // The neighbour preview is optional; skip it if its model fails to render.
                } finally {
                    p.popPose();
                }
            }
        }

        // The icons are drawn at depth 200, above the block model at 150: input at the top left
        // and output at the bottom right, each 7 by 7.
        g.pose().pushPose(); 
        g.pose().translate(0, 0, 200); 
        if (input) {
            g.blitSprite(ResourceLocation.parse("mmdlib:side_mode_input"), r.x() + 1, r.y() + 1, 7, 7);
        }
        if (output) {
            g.blitSprite(ResourceLocation.parse("mmdlib:side_mode_output"), r.right() - 8, r.bottom() - 8, 7, 7);
        }
        g.pose().popPose();
        return neighbour;
    }
}
