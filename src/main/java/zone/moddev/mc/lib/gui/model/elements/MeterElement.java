/*
 * Describes a meter bar sized by orientation, thickness and length, which accepts only numeric
 * values. A length of -1 makes the meter fill its container. It then measures with a nominal
 * length, asks to stretch on both axes, and reports its orientation as the fill direction.
 * Validation adds the value contract check to the shared element checks. Equality and hashing
 * cover all eight fields.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Orientation;
import zone.moddev.mc.lib.gui.model.ValueContract;
import zone.moddev.mc.lib.gui.value.ValueType;

public class MeterElement implements Element {
    private final Common common;
    private final Orientation orientation;
    private final int thickness;
    private final int length;
    private final int color;
    private final int segment;
    private final int gap;
    private final Optional<Integer> gapColor;

    public MeterElement(
            Common common,
            Orientation orientation,
            int thickness,
            int length,
            int color,
            int segment,
            int gap,
            Optional<Integer> gapColor
    ) {
        this.common = common;
        this.orientation = orientation;
        this.thickness = thickness;
        this.length = length;
        this.color = color;
        this.segment = segment;
        this.gap = gap;
        this.gapColor = gapColor;
    }

    /** A length of -1 makes the meter stretch to fill its container. */
    public boolean fills() {
        return length == -1;
    }

    @Override
    public int[] measure(TextMeasure text) {
        // When filling, the meter is measured with a length of 4 and stretched later, since -1
        // cannot be a size.
        return ElementLayouts.oriented(orientation, thickness, fills() ? 4 : length);
    }

    @Override
    public boolean stretchX() {
        // Filling meters ask to stretch in both directions, not only along their orientation.
        return fills();
    }

    @Override
    public boolean stretchY() {
        return fills();
    }

    @Override
    public Set<ValueType<?>> valueKinds(WidgetTypes widgets) {
        // Only the numeric value kinds in the contract are offered to a meter.
        return ValueContract.NUMBERS;
    }

    @Override
    public void validate() {
        Element.super.validate();
        // Runs the shared element checks first, then the numeric value contract check, with "a
        // <meter>" as the element's description.
        ValueContract.require(this, "a <meter>", true);
    }

    @Override
    public Optional<Orientation> fillOrientation() {
        // Fixed-length meters report no fill orientation.
        return fills() ? Optional.of(orientation()) : Optional.empty();
    }

    @Override
    public Common common() { return common; }

    public Orientation orientation() { return orientation; }

    public int thickness() { return thickness; }

    public int length() { return length; }

    public int color() { return color; }

    public int segment() { return segment; }

    public int gap() { return gap; }

    public Optional<Integer> gapColor() { return gapColor; }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        var other = (MeterElement) object;
        return Objects.equals(common, other.common)
                && Objects.equals(orientation, other.orientation)
                && thickness == other.thickness
                && length == other.length
                && color == other.color
                && segment == other.segment
                && gap == other.gap
                && Objects.equals(gapColor, other.gapColor);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Fields are mixed in with the 31-multiplier scheme, in the same order that equals
        // compares them.
        hash = 31 * hash + Objects.hashCode(common);
        hash = 31 * hash + Objects.hashCode(orientation);
        hash = 31 * hash + Integer.hashCode(thickness);
        hash = 31 * hash + Integer.hashCode(length);
        hash = 31 * hash + Integer.hashCode(color);
        hash = 31 * hash + Integer.hashCode(segment);
        hash = 31 * hash + Integer.hashCode(gap);
        hash = 31 * hash + Objects.hashCode(gapColor);
        return hash;
    }

    @Override
    public String toString() {
        return "MeterElement[common=" + common + ", orientation=" + orientation + ", thickness=" + thickness
                + ", length=" + length + ", color=" + color + ", segment=" + segment + ", gap=" + gap
                + ", gapColor=" + gapColor + "]";
    }
}
