// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Hands out buffers per render type; there is no GL context, so the vertices go nowhere. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new VertexConsumer() {};

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return DISCARD;
        }

        public void endBatch(RenderType type) {}

        public void endBatch() {}
    }
}
