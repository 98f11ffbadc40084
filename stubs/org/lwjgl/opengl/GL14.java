// Stand-in for LWJGL's org.lwjgl.opengl.GL14: only the members MMDLib calls, written from its callers.
package org.lwjgl.opengl;

public class GL14 extends GL11 {
    public static final int GL_BLEND_DST_RGB = 0x80C8;
    public static final int GL_BLEND_SRC_RGB = 0x80C9;
    public static final int GL_BLEND_DST_ALPHA = 0x80CA;
    public static final int GL_BLEND_SRC_ALPHA = 0x80CB;

    protected GL14() {}

    /**
     * Stores the factors for glGetInteger instead of calling into OpenGL.
     */
    public static void glBlendFuncSeparate(int sfactorRGB, int dfactorRGB, int sfactorAlpha, int dfactorAlpha) {
        INTEGERS.put(GL_BLEND_SRC_RGB, sfactorRGB);
        INTEGERS.put(GL_BLEND_DST_RGB, dfactorRGB);
        INTEGERS.put(GL_BLEND_SRC_ALPHA, sfactorAlpha);
        INTEGERS.put(GL_BLEND_DST_ALPHA, dfactorAlpha);
    }
}
