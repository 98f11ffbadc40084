/*
 * A checkbox with a caption that accepts only boolean values. Its size is the caption width plus
 * 14, by a fixed height of 10, so a 40-wide caption gives 54 by 10. validate runs the base element
 * check and then the value contract, and equality and hashing cover the common settings and the
 * caption.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.Objects;
import java.util.Set;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.ValueContract;
import zone.moddev.mc.lib.gui.value.ValueType;
import zone.moddev.mc.lib.gui.value.ValueTypes;

/** A labelled checkbox bound to a boolean value. */
public class CheckboxElement implements Element {
    @Override public int[] measure(TextMeasure measure) { return new int[] { 14 + measure.width(text), 10 }; }
    @Override public Set<ValueType<?>> valueKinds(WidgetTypes widgets) { return Set.of(ValueTypes.BOOLEAN); }
    /**
     * The base element validation runs before the value contract check, so its failures are
     * reported first.
     */
    @Override public void validate() { Element.super.validate(); ValueContract.require(this, "a <checkbox>", false); }
    private final Common common;
    private final Text text;

    public CheckboxElement(Common common, Text text) {
        this.common = common; this.text = text;
    }

    @Override public Common common() { return common; }
    public Text text() { return text; }

    @Override public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        // Safe cast after the exact class check above; subclasses never compare equal to a
        // CheckboxElement.
        var other = (CheckboxElement) object;
        return Objects.equals(common, other.common) && Objects.equals(text, other.text);
    }

    @Override public int hashCode() {
        // Combines the same two fields that equals compares.
        var hash = 0;
        hash = 31 * hash + Objects.hashCode(common);
        hash = 31 * hash + Objects.hashCode(text);
        return hash;
    }

    @Override public String toString() {
        return "CheckboxElement[common=" + common + ", text=" + text + "]";
    }
}
