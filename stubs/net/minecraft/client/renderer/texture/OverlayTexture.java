// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
