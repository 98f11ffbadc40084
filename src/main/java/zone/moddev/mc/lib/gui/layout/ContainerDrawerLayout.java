/*
 * Works out where a container drawer goes and how big it is: the body beside its tab, how many
 * cell columns and rows fit, and where the paging buttons and selection strip sit. Every factory
 * ends in the overload that takes a ContainerPolicy.Layout. That layout is either passed in or
 * taken from the EQUIPMENT or STORAGE preset. Cell rects come from the stored policy and are
 * shifted by the body origin.
 */
package zone.moddev.mc.lib.gui.layout;

import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.runtime.ContainerPolicy;

/** Geometry for one container-backed drawer (creative tab + paged slot/button grid). */
public record ContainerDrawerLayout(Rect tab, Rect body, int columns, int rows,
                                    ContainerPolicy.Layout policy) {
    /**
     * Uses the storage preset, because it passes equipment = false.
     */
    public ContainerDrawerLayout(Rect tab, Rect body, int columns, int rows) {
        this(tab, body, columns, rows, false);
    }

    public ContainerDrawerLayout(Rect tab, Rect body, int columns, int rows, boolean equipment) {
        this(tab, body, columns, rows, preset(equipment));
    }

    private static ContainerPolicy.Layout preset(boolean equipment) {
        return (equipment ? ContainerPolicy.EQUIPMENT : ContainerPolicy.STORAGE).settings().layout();
    }

    /**
     * Uses the LEFT edge and passes Integer.MAX_VALUE as the screen width to the full factory.
     */
    public static ContainerDrawerLayout of(Rect backdrop, int row, int slots, Rect tab, boolean equipment) {
        return of(backdrop, row, slots, tab, equipment, Edge.LEFT, Integer.MAX_VALUE);
    }

    public static ContainerDrawerLayout of(Rect backdrop, int row, int slots, Rect tab, boolean equipment,
                                           Edge edge, int screenWidth) {
        return of(backdrop, row, slots, tab, preset(equipment), edge, screenWidth);
    }

    public static ContainerDrawerLayout of(Rect backdrop, int row, int slots, Rect tab,
                                           ContainerPolicy.Layout source, Edge edge, int screenWidth) {
        Rect body = SideDrawerLayout.topBody(backdrop, row, edge, tab, source.width(),
                Integer.MAX_VALUE, SideDrawerLayout.HeightLimit.PANEL);
        int columns = source.columns();
        // Rows that fit are (body height - cellY - footer) / strideY, kept between 0 and maxRows.
        // Example: a height of 120, cellY 10, footer 20 and strideY 18 give 90 / 18 = 5 rows.
        int rows = Math.min(source.maxRows(),
                Math.max(0, (body.height() - source.cellY() - source.footer()) / source.strideY()));
        // If the edge has less room than the policy width, or no row fits, the drawer collapses.
        // It gets a zero rect and 0 columns and rows, so pageSize() is 0.
        if (SideDrawerLayout.room(edge, tab, screenWidth) < source.width() || rows == 0) {
            return new ContainerDrawerLayout(tab, new Rect(0, 0, 0, 0), 0, 0, source);
        }
        // Trims rows to what the slots need, the ceiling of slots / columns, with at least 1.
        // Example: 10 slots in 4 columns need 3 rows.
        rows = Math.min(rows, Math.max(1, (slots + columns - 1) / columns));
        return new ContainerDrawerLayout(tab, body, columns, rows, source);
    }

    public int pageSize() {
        return columns * rows;
    }

    public Rect rail() {
        return SideDrawerLayout.rail(tab, body);
    }

    public Rect cell(int visible) {
        return policy.cell(visible).offset(body.x(), body.y());
    }

    /**
     * Returns a 10x14 button 3 pixels in from the left. Its top is 18 pixels above the body
     * bottom. next() mirrors it 13 pixels in from the right.
     */
    public Rect previous() {
        return new Rect(body.x() + 3, body.bottom() - 18, 10, 14);
    }

    public Rect next() {
        return new Rect(body.right() - 13, body.bottom() - 18, 10, 14);
    }

    /**
     * Returns a 16-pixel-high strip inset 4 pixels from the body's top, left and right.
     */
    public Rect selection() {
        return new Rect(body.x() + 4, body.y() + 4, body.width() - 8, 16);
    }
}
