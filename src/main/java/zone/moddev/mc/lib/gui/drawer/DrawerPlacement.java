/*
 * Holds where a drawer tab sits and how big it is, and checks that geometry when built. The top
 * and bottom factories both give the default 22 by 24 tab with no overlap. They differ in anchor
 * and in gap: top tabs keep a gap of 2 and bottom tabs a gap of 0.
 */
package zone.moddev.mc.lib.gui.drawer;

import java.util.Objects;

import zone.moddev.mc.lib.gui.model.Edge;

/** Drawer tab placement: edge, anchor, order and tab geometry. */
public record DrawerPlacement(Edge edge, Anchor anchor, int order,
                              int width, int height, int overlap, int gap) {

    public static final int DEFAULT_WIDTH = 22;
    public static final int DEFAULT_HEIGHT = 24;
    public static final int DEFAULT_GAP = 2;

    public enum Anchor {TOP, BOTTOM}

    public DrawerPlacement {
        Objects.requireNonNull(edge);
        Objects.requireNonNull(anchor);
        // Overlap must stay strictly below width, so a 22-wide tab allows overlap 0..21. Width and
        // height must lie in 1..8192 and gap in 0..8192. Order is not checked and may be negative,
        // as with the upgrades drawer's -10.
        if (width < 1 || height < 1 || width > 8192 || height > 8192
                || overlap < 0 || overlap >= width
                || gap < 0 || gap > 8192) {
            throw new IllegalArgumentException("Invalid drawer tab geometry");
        }
    }

    public static DrawerPlacement top(Edge edge, int order) {
        return new DrawerPlacement(edge, Anchor.TOP, order,
                DEFAULT_WIDTH, DEFAULT_HEIGHT, 0, DEFAULT_GAP);
    }

    public static DrawerPlacement bottom(Edge edge, int order) {
        return new DrawerPlacement(edge, Anchor.BOTTOM, order,
                DEFAULT_WIDTH, DEFAULT_HEIGHT, 0, 0);
    }
}
