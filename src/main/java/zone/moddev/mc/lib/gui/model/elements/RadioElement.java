/*
 * Measures a labelled radio button as 14 pixels plus the label's measured width, at a fixed height
 * of 10.
 */
package zone.moddev.mc.lib.gui.model.elements;

import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Text;

/** {@code <radio>}: a labelled radio button. */
public record RadioElement(Common common, Text text) implements Element {

    @Override
    public int[] measure(TextMeasure measure) {
        return new int[]{ 14 + measure.width(text), 10 };
    }

}
