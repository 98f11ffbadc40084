// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/** Draws blocks; there is no GL context, so nothing is drawn. */
public class BlockRenderDispatcher {
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}
}
