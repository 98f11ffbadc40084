package zone.moddev.mc.lib.gui.layout;

import zone.moddev.mc.lib.gui.model.Text;

/**
 * Measures text, the one part of layout that needs Minecraft's font; the rest of the layout code is
 * pure and testable on the JVM.
 */
@FunctionalInterface
public interface TextMeasure {
	/** The height of one line of text, in pixels. */
	int LINE_HEIGHT = 9;

	/** Measures nothing as zero-sized; for JVM tests of purely structural layouts. */
	TextMeasure NONE = text -> 0;

	/** The width of {@code text}. */
	int width(Text text);
}
