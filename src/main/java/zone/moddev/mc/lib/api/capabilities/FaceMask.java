/*
 * Bit helpers for face masks, where bit n stands for the face with ordinal n.
 */
package zone.moddev.mc.lib.api.capabilities;

import java.util.Set;

/** Deterministic bitmask helpers for {@link RelativeFace#ordinal()} values. */
public final class FaceMask {

    /** Mask with all six relative faces set. */
    public static final int ALL = 0b111111;

    private FaceMask() {}

    public static int of(Set<RelativeFace> faces) {
        var mask = 0;

        for (var face : Set.copyOf(faces)) {
            mask |= 1 << face.ordinal();
        }

        return mask;
    }

    public static int checked(int mask) {
        if (mask < 0 || mask > ALL) {
            throw new IllegalArgumentException("Invalid face mask");
        }

        return mask;
    }

    public static boolean available(int mask, int face) {
        // A face counts as available when its bit is clear, so a set bit blocks it; indices
        // outside 0 to 5 are never available.
        return face >= 0 && face < 6 && (mask & (1 << face)) == 0;
    }

}
