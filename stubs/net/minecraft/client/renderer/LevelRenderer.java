// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    /** Packed sky/block light at the position; the stand-in has no light engine, so every position is fully lit. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return 15 << 20 | 15 << 4;
    }

    /** Draws the outline of the box; there is no GL context, so nothing is drawn. */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box,
                                     float red, float green, float blue, float alpha) {}
}
