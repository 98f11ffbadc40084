// Stand-in for Minecraft's net.minecraft.Util: only the members MMDLib calls, written from its callers.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
