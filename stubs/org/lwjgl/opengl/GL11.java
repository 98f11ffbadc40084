// Stand-in for LWJGL's org.lwjgl.opengl.GL11: only the members MMDLib calls, written from its callers.
package org.lwjgl.opengl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** No GL context: capabilities and integer state are kept in memory so they can be queried back. */
public class GL11 {
    public static final int GL_DEPTH_TEST = 0x0B71;
    public static final int GL_BLEND = 0x0BE2;

    static final Set<Integer> ENABLED = new HashSet<>();
    static final Map<Integer, Integer> INTEGERS = new HashMap<>();

    static {
        // Initial blend function: GL_ONE, GL_ZERO.
        INTEGERS.put(GL14.GL_BLEND_SRC_RGB, 1);
        INTEGERS.put(GL14.GL_BLEND_SRC_ALPHA, 1);
        INTEGERS.put(GL14.GL_BLEND_DST_RGB, 0);
        INTEGERS.put(GL14.GL_BLEND_DST_ALPHA, 0);
    }

    protected GL11() {}

    public static void glEnable(int target) {
        ENABLED.add(target);
    }

    public static void glDisable(int target) {
        ENABLED.remove(target);
    }

    public static boolean glIsEnabled(int cap) {
        return ENABLED.contains(cap);
    }

    public static int glGetInteger(int pname) {
        return INTEGERS.getOrDefault(pname, 0);
    }
}
