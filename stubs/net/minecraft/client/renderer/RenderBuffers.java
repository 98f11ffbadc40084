// Stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
