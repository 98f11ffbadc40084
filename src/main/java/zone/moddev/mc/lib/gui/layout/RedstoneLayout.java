package zone.moddev.mc.lib.gui.layout;

/**
 * Shared geometry for the redstone conditions panel so its children (the notice, the external face
 * buttons, the revert, and the pass/block toggle) are absolutely placed from one source.
 */
public final class RedstoneLayout {
	/**
	 * Maps the automation cross onto this grid. Cells 18 apart from (36, 7) become cells 20 apart
	 * from (27, 7), so an original x of 54 becomes 47.
	 */
	public static final int WIDTH = 112;
	public static final int CONTROLS_TOP = 73;
	private RedstoneLayout() {
	}

	/** Side button for {@code face}, reusing the automation panel's cross layout on the redstone grid. */
	public static Rect face(int face) {
		var original = AutomationLayout.face(face);
		return new Rect(27 + (original.x() - 36) / 18 * 20, 7 + (original.y() - 7) / 18 * 20, 18, 18);
	}

	/** Signal-interval draw mode selector. */
	public static Rect intervalMode() {
		return new Rect(5, 86, 40, 16);
	}

	/** Hover and preview area for the signal range cursor. */
	public static Rect range() {
		return new Rect(47, 75, 60, 37);
	}

	/** Actual track of the quantized signal range slider. */
	public static Rect bar() {
		return new Rect(50, 91, 54, 5);
	}

	/** Centers a marker in one of the 16 equal slider cells, covering both ends of the track. */
	public static int signalX(Rect bar, int value) {
		// With the 54-wide bar, value 0 lands at x + 2 and value 15 at x + 52.
		return bar.x() + Math.round((value + 0.5F) * bar.width() / 16.0F);
	}

	/** Reverses {@link #signalX} by dividing the draggable track into 16 equal input zones. */
	public static int signalAt(Rect bar, double x) {
		// The clamp keeps drags past either end at 0 or 15. x + 52 gives round(14.9) = 15,
		// matching signalX.
		return Math.clamp((int) Math.round((x - bar.x()) * 16.0 / bar.width() - 0.5), 0, 15);
	}

	/** Revert button. */
	public static Rect revert() {
		return new Rect(5, 77, 18, 18);
	}

	/** The toggle group for the selected face. */
	public static Rect group() {
		return new Rect(27, 77, 80, 18);
	}
}
