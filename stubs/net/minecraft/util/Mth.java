// Stand-in for Minecraft's net.minecraft.util.Mth: only the members MMDLib calls, written from its callers.
package net.minecraft.util;

public final class Mth {
    public static final float HALF_PI = (float) (Math.PI / 2);

    private Mth() {
    }
}
