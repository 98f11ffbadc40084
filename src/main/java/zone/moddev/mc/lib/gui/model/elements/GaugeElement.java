/*
 * Draws one numeric or fluid value as a bar along an orientation. fill chooses the bar's look: an
 * explicit colour always wins, then a fluid's own fill, then a fixed solid colour. A length of -1
 * makes the gauge stretch with a minimum length of 8. A colour also narrows the accepted value
 * kinds to plain numbers.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.Optional;
import java.util.Set;

import net.neoforged.neoforge.fluids.FluidStack;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.GaugeFill;
import zone.moddev.mc.lib.gui.model.Orientation;
import zone.moddev.mc.lib.gui.model.ValueContract;
import zone.moddev.mc.lib.gui.value.ValueType;
import zone.moddev.mc.lib.gui.value.ValueTypes;

/** Continuous fill display for one numeric or fluid value. */
public record GaugeElement(
    Common common,
    Orientation orientation,
    int length,
    Optional<Integer> color) implements Element {
  /** Whether the gauge expands with available space instead of using a fixed length. */
  public boolean fills() {
    return length == -1;
  }

  public GaugeFill fill(final Object value) {
    // An explicit colour overrides even a fluid value, so a coloured gauge never draws a fluid
    // fill.
    if (color().isPresent()) {
      return GaugeFill.solid(color().get());
    }
    return value instanceof FluidStack fluid
        ? GaugeFill.fluid(fluid)
        : GaugeFill.solid(0x777777);
  }

  /** A fluid gauge shows how much of its fluid remains. */
  @Override
  public Object displayValue(final Object value) {
    return value instanceof FluidStack fluid ? fluid.getAmount() : value;
  }

  @Override
  public int[] measure(final TextMeasure text) {
    // The gauge is 18 pixels thick, and its long side is the fixed length or 8 when stretching.
    return ElementLayouts.oriented(orientation, 18, fills() ? 8 : length);
  }

  @Override public boolean stretchX() { return fills(); }
  @Override public boolean stretchY() { return fills(); }

  @Override
  public Set<ValueType<?>> valueKinds(final WidgetTypes widgets) {
    // With a colour only the number kinds in ValueContract.NUMBERS are allowed. Without one, FLUID
    // is accepted as well, because fill can then draw it.
    return color.isPresent() ? ValueContract.NUMBERS
        : Set.of(ValueTypes.WHOLE, ValueTypes.DECIMAL, ValueTypes.NUMBER, ValueTypes.FLUID);
  }

  @Override public void validate() { Element.super.validate(); ValueContract.require(this, "a <gauge>", true); }

  @Override public Optional<Orientation> fillOrientation() {
    return fills() ? Optional.of(orientation()) : Optional.empty();
  }
}
