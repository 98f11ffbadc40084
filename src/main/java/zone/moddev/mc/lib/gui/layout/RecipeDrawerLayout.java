/*
 * Sizes the recipe drawer. The body is the content width, at least 160, plus an inset on each
 * side, placed through SideDrawerLayout and limited to the backdrop height. The content area
 * removes the header, footer and side insets, and pageSize counts how many rows fit in it.
 */
package zone.moddev.mc.lib.gui.layout;

import zone.moddev.mc.lib.gui.model.Edge;

/** Geometry for the recipe drawer. */
public final class RecipeDrawerLayout {
    public static final int HEADER = 24;
    public static final int FOOTER = 22;
    public static final int INSET = 6;

    private RecipeDrawerLayout() {
    }

    public static Rect body(Edge edge, Rect tab, Rect backdrop, int viewportWidth,
                            int viewportHeight, int contentWidth, int rowHeight) {
        // Example: a content width of 120 is raised to 160, giving a body width of 160 + 12 = 172.
        int bodyWidth = Math.max(160, contentWidth) + INSET * 2;
        return SideDrawerLayout.topBody(backdrop, viewportWidth, viewportHeight, edge, tab, bodyWidth,
                backdrop.height(), SideDrawerLayout.HeightLimit.PANEL,
                SideDrawerLayout.WidthPolicy.INWARD_IF_NEEDED);
    }

    public static Rect content(Rect body) {
        // Width and height are clamped at zero when the body is smaller than its insets.
        return new Rect(body.x() + INSET, body.y() + HEADER,
                Math.max(0, body.width() - INSET * 2),
                Math.max(0, body.height() - HEADER - FOOTER));
    }

    public static int pageSize(Rect body, int rowHeight) {
        if (rowHeight <= 0) {
            throw new IllegalArgumentException("Recipe row height must be positive");
        }
        // Always returns at least one row. Example: a body height of 146 leaves 100 for content,
        // and a row height of 18 gives 5.
        return Math.max(1, content(body).height() / rowHeight);
    }
}
