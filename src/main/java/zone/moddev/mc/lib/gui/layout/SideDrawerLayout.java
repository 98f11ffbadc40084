package zone.moddev.mc.lib.gui.layout;

import zone.moddev.mc.lib.gui.model.Edge;

/** Anchors an open rail tab to the panel while long drawers use whatever height remains at their offset. */
public final class SideDrawerLayout {
	/** Screen-edge clearance required around an adaptive drawer body. */
	public static final int MARGIN = 4;

	/** Constrains a drawer body to the panel or the screen that contains it. */
	public enum HeightLimit { PANEL, SCREEN }

	/**
	 * How a drawer body uses the horizontal room: always outward from its tab, or flipped to the side
	 * with more clearance when its own side is too narrow.
	 */
	public enum WidthPolicy { OUTWARD, INWARD_IF_NEEDED }

	private SideDrawerLayout() {
	}

	/** Places the body directly outside its edge tab. */
	public static int bodyX(Edge edge, Rect tab, int width) {
		// A left body ends at the tab's left edge; any other edge starts at the tab's right edge.
		return edge == Edge.LEFT ? tab.x() - width : tab.right();
	}

	/** Width available beside the tab, keeping the screen margin. */
	public static int room(Edge edge, Rect tab, int screenWidth) {
		// Never negative, even when the tab is already inside the margin.
		return Math.max(0, edge == Edge.LEFT ? tab.x() - MARGIN : screenWidth - tab.right() - MARGIN);
	}

	/** The panel's top margin clamped to the usable screen. */
	public static int top(Rect panel) {
		// Keeps MARGIN from the screen top when the panel starts above it.
		return Math.max(MARGIN, panel.y() + MARGIN);
	}

	/** Anchors the body to the tab, opening outward. */
	public static Rect topBody(Rect panel, int screenBottom, Edge edge, Rect tab, int width, int desiredHeight, HeightLimit limit) {
		// The screen width is unused by OUTWARD, so MAX_VALUE only fills the slot.
		return topBody(panel, Integer.MAX_VALUE, screenBottom, edge, tab, width, desiredHeight, limit, WidthPolicy.OUTWARD);
	}

	/** Anchors the body to the tab and, when needed, moves it to the side with more room. */
	public static Rect topBody(Rect panel, int screenWidth, int screenBottom, Edge edge, Rect tab, int width, int desiredHeight, HeightLimit limit, WidthPolicy fitting) {
		int x = bodyX(edge, tab, width);
		if (fitting == WidthPolicy.INWARD_IF_NEEDED) {
			// Kept at least MARGIN so the clamp bounds below stay ordered on very narrow screens.
			int right = Math.max(MARGIN, screenWidth - MARGIN);
			int leftEnd = Math.clamp(tab.x(), MARGIN, right);
			int rightStart = Math.clamp(tab.right(), MARGIN, right);
			int leftRoom = leftEnd - MARGIN, rightRoom = right - rightStart;
			boolean left = edge == Edge.LEFT;
			// The requested side wins whenever it fits; otherwise the roomier side is used.
			if ((left ? leftRoom : rightRoom) < width && (left ? rightRoom > leftRoom : leftRoom > rightRoom)) left = !left;
			// The width shrinks to the chosen side's room and may become 0.
			width = Math.min(width, left ? leftRoom : rightRoom);
			x = left ? leftEnd - width : rightStart;
		}
		return body(panel, screenBottom, x, top(panel), width,
				Math.max(desiredHeight, tab.bottom() - top(panel)), limit);
	}

	/** The maximum drawer bottom edge shared by its rail and body. */
	public static int bottom(Rect panel, int screenBottom) {
		return Math.min(panel.bottom() - SideDrawerLayout.MARGIN, screenBottom);
	}

	/** The body origin and its adaptive height use one clamp, so they cannot diverge. */
	public static Rect body(Rect panel, int screenBottom, int x, int y, int width, int desiredHeight) {
		return body(panel, screenBottom, x, y, width, desiredHeight, HeightLimit.PANEL);
	}

	/** Clamps both the body origin and height with the same limit so they cannot diverge. */
	public static Rect body(Rect panel, int screenBottom, int x, int y, int width, int desiredHeight, HeightLimit limit) {
		// Example: panel y 10 and bottom 200, screen bottom 300, desired 500, PANEL limit. The top
		// is 14, the bottom is 196 and the height is 182. A negative desired height or no room
		// gives 0.
		int top = Math.max(top(panel), y);
		int bottom = limit == HeightLimit.SCREEN ? screenBottom : bottom(panel, screenBottom);
		int available = Math.max(0, bottom - top);
		return new Rect(x, top, width, Math.min(Math.max(0, desiredHeight), available));
	}

	/** The tab's column alongside the body. */
	public static Rect rail(Rect tab, Rect body) {
		return new Rect(tab.x(), body.y(), tab.width(), body.height());
	}

	/** The rectangle whose fill and outline form one mirrored drawer frame. */
	public static Rect frame(Rect tab, Rect body) {
		int left = Math.min(tab.x(), body.x());
		// Covers tab and body on either edge by spanning from the leftmost to the rightmost of the
		// two.
		return new Rect(left, body.y(), Math.max(tab.right(), body.right()) - left, body.height());
	}
}
