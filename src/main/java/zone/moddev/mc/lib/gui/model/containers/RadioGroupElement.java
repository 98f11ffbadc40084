/*
 * Models a labelled group of radio options that holds a single whole-number value. An optional
 * label adds an 11-pixel header, and the options are stacked below it with a 2-pixel gap. Click
 * options are valid only as indices into the option list.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.ValueContract;
import zone.moddev.mc.lib.gui.model.elements.RadioElement;
import zone.moddev.mc.lib.gui.value.ValueType;
import zone.moddev.mc.lib.gui.value.ValueTypes;

/// Exclusively selectable options.
public class RadioGroupElement implements Element {
    private final Common common;
    private final Optional<Text> label;
    private final List<RadioElement> options;

    public RadioGroupElement(final Common common, final Optional<Text> label, List<RadioElement> options) {
        // The list is copied before it is stored, so later changes to the caller's list are not
        // seen.
        options = List.copyOf(options);
        this.common = common;
        this.label = label;
        this.options = options;
    }
    /**
     * A fresh copy is returned on each call, which widens the element type from `RadioElement` to
     * `Element`.
     */
    @Override public List<Element> children() { return List.copyOf(options); }
    @Override public int[] measure(final TextMeasure text) {
        final int[] inner = ElementLayouts.stack(children(), 2, text);
        // Options stacked to 50×30 under a label 60 wide measure 60×41: the width is the larger of
        // the two, and the label adds 11 to the height.
        return new int[] { Math.max(inner[0], label.map(text::width).orElse(0)), inner[1] + (label.isPresent() ? 11 : 0) };
    }
    @Override public Map<Element, Rect> childLayout(final Rect bounds, final TextMeasure text) {
        // Children are stacked in the area below the header, which is as wide as the bounds and 11
        // pixels shorter when there is a label.
        final int header = label.isPresent() ? 11 : 0; return ElementLayouts.stackPositions(children(), new Rect(0, header, bounds.width(), bounds.height() - header), 2, text);
    }
    @Override public Set<ValueType<?>> valueKinds(final WidgetTypes widgets) { return Set.of(ValueTypes.WHOLE); }
    @Override public void validate() {
        Element.super.validate();
        // The tag name is passed so that value-contract errors can name `<radio-group>`.
        ValueContract.require(this, "a <radio-group>", false);
    }

    /**
     * With three options, 0, 1 and 2 are valid and 3 or any negative number is not.
     */
    @Override public boolean validClickOption(final int option) { return option >= 0 && option < options.size(); }

    @Override public Common common() { return common; }
    public Optional<Text> label() { return label; }
    public List<RadioElement> options() { return options; }

    @Override public boolean equals(final Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                final RadioGroupElement other = (RadioGroupElement) object;
                return Objects.equals(common, other.common) && Objects.equals(label, other.label) && Objects.equals(options, other.options);
            }

    @Override
            public int hashCode() {
                // The hash combines the same three fields that `equals` compares, in the same
                // order.
                int hash = 0;
                hash = 31 * hash + Objects.hashCode(common);
                hash = 31 * hash + Objects.hashCode(label);
                hash = 31 * hash + Objects.hashCode(options);
                return hash;
            }

    @Override
            public String toString() {
                return "RadioGroupElement" + '[' +
                                "common=" + common +
                                ", label=" + label +
                                ", options=" + options +
                        ']';
            }
}
