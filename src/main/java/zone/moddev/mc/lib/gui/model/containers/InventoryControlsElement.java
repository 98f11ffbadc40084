/*
 * Lays out a row of child controls left to right with a gap of 2, each centred vertically in the
 * row. It adds no layout contribution of its own. It does reject, through `layoutContribution`,
 * any screen whose `elements()` contains no `PlayerInventoryElement`.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.LayoutContribution;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;

public class InventoryControlsElement implements Element {
  private final Common common;
  private final List<Element> children;
  public InventoryControlsElement(Common common, List<Element> children) {
    // Copies the children so the caller's list cannot change the row afterwards.
    children = List.copyOf(children);
    this.common = common;
    this.children = children;
  }

  @Override
  public Optional<LayoutContribution> layoutContribution(LayoutContribution.Context context) {
    // Throws `IllegalArgumentException` when no entry of `screen().elements()` is a
    // `PlayerInventoryElement`; otherwise it contributes nothing.
    if (context.screen().elements().stream().noneMatch(PlayerInventoryElement.class::isInstance))
      throw new IllegalArgumentException("inventory-controls requires a player inventory");
    return Optional.empty();
  }

  @Override
  public int[] measure(TextMeasure text) {
    // The row size comes from `ElementLayouts.row` with gap 2, the same gap `childLayout` uses.
    return ElementLayouts.row(this.children, 2, text);
  }

  @Override
  public Map<Element, Rect> childLayout(Rect bounds, TextMeasure text) {
    // Keys are compared by identity, so children that are equal by `equals` still get separate
    // rects.
    IdentityHashMap<Element, Rect> result = new IdentityHashMap<>();
    int x = 0;
    for (Element child : this.children) {
      int[] size = ElementLayouts.size(child, text);
      // Integer division rounds the centring offset down: in a row 20 high, a child 9 high gets y
      // = 5. A child taller than the row gets a negative y.
      result.put(child, new Rect(x, (bounds.height() - size[1]) / 2, size[0], size[1]));
      // Advances past this child and the 2-unit gap; with widths 16 and 20, the children start at
      // x = 0 and x = 18.
      x += size[0] + 2;
    }
    return result;
  }

  @Override
  public Common common() {
      return this.common;
  }

  @Override
  public List<Element> children() {
      return this.children;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    InventoryControlsElement other = (InventoryControlsElement) object;
      return Objects.equals(this.common, other.common) &&
              Objects.equals(this.children, other.children);
  }

  @Override
  public int hashCode() {
    int hash = 0;
      hash = 31 * hash + Objects.hashCode(this.common);
      hash = 31 * hash + Objects.hashCode(this.children);
      return hash;
  }

  @Override
  public String toString() {
      return "InventoryControlsElement[" + "common=" + this.common + ", " +"children=" + this.children + "]";
  }
}
