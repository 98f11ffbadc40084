/*
 * Stacks its children vertically with a gap of 2, inside equal padding on every side and below an
 * 11-unit header when a label is present. `measure` and `childLayout` use the same header and
 * padding arithmetic, so the children fit inside the measured size. The tint is stored and exposed
 * but plays no part in the layout here.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Text;

public class GroupElement implements Element {
  private final Common common;
  private final Optional<Text> label;
  private final Optional<Integer> tint;
  private final int padding;
  private final List<Element> children;
  public GroupElement(Common common, Optional<Text> label, Optional<Integer> tint, int padding, List<Element> children) {
    // Copies the children so the caller's list cannot change the group afterwards.
    children = List.copyOf(children);
    this.common = common;
    this.label = label;
    this.tint = tint;
    this.padding = padding;
    this.children = children;
  }

  @Override
  public int[] measure(TextMeasure text) {
    // `inner` is the natural width and height of the children stacked with a gap of 2.
    int[] inner = ElementLayouts.stack(this.children, 2, text);
    int header = this.label.isPresent() ? 11 : 0;
    // The width is the wider of the stack and the label, plus padding on both sides; the height
    // adds the header. For a stack of 50×40, a label 70 wide and padding 4, the result is 78×59.
    return new int[]{Math.max(inner[0], this.label.map(text::width).orElse(0)) + 2 * this.padding, inner[1] + header + 2 * this.padding};
  }

  @Override
  public Map<Element, Rect> childLayout(Rect bounds, TextMeasure text) {
    int header = this.label.isPresent() ? 11 : 0;
    // The child area starts below the padding and header and shrinks by both. For bounds 78×59
    // with padding 4 and a label, the area is `Rect(4, 15, 70, 40)`, matching the stack measured
    // above.
    return ElementLayouts.stackPositions(this.children, new Rect(this.padding, this.padding + header, bounds.width() - 2 * this.padding, bounds.height() - 2 * this.padding - header), 2, text);
  }

  @Override
  public Common common() {
      return this.common;
  }

  public Optional<Text> label() {
      return this.label;
  }

  public Optional<Integer> tint() {
      return this.tint;
  }

  public int padding() {
      return this.padding;
  }

  @Override
  public List<Element> children() {
      return this.children;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    GroupElement other = (GroupElement) object;
      return Objects.equals(this.common, other.common) &&
              Objects.equals(this.label, other.label) &&
              Objects.equals(this.tint, other.tint) &&
              Objects.equals(this.padding, other.padding) &&
              Objects.equals(this.children, other.children);
  }

  @Override
  public int hashCode() {
    int hash = 0;
      // Uses the same five fields that `equals` compares, in the same order.
      hash = 31 * hash + Objects.hashCode(this.common);
      hash = 31 * hash + Objects.hashCode(this.label);
      hash = 31 * hash + Objects.hashCode(this.tint);
      hash = 31 * hash + Objects.hashCode(this.padding);
      hash = 31 * hash + Objects.hashCode(this.children);
      return hash;
  }

  @Override
  public String toString() {
      return "GroupElement[" + "common=" + this.common + ", " +"label=" + this.label + ", " +"tint=" + this.tint + ", " +"padding=" + this.padding + ", " +"children=" + this.children + "]";
  }
}
