// Stand-in for LWJGL's org.lwjgl.glfw.GLFW: only the members MMDLib calls, written from its callers.
package org.lwjgl.glfw;

public class GLFW {
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_F6 = 295;
    public static final int GLFW_KEY_KP_ENTER = 335;

    /**
     * LWJGL's constructor throws; this one doesn't.
     */
    protected GLFW() {}
}
