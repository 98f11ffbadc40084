/*
 * Shows one of its view children at a time, chosen by a synchronized index into `views`. `select`
 * turns a view id into that index, and `selected(ElementStateView)` and `childVisible` read it
 * back. During layout, `selected(TextMeasure)` first asks a `LayoutContext` for a selection by
 * this element's id and falls back to the synced index. `measure` then sizes the element to that
 * one view. `BACK` returns to the first view through the menu's `navigate` call. `validate` and
 * `validateScreen` require ids on the context and on every view, because selection and navigation
 * work by id.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.LayoutContext;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.load.ScreenException;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.sync.ElementStateView;
import zone.moddev.mc.lib.gui.sync.ElementStates;
import zone.moddev.mc.lib.gui.sync.ElementSync;
import zone.moddev.mc.lib.gui.sync.SynchronizedElement;

public class ContextElement implements SynchronizedElement, SelectiveContainer, NavigableElement {

  /**
   * Synced index of the visible view; its initial value is 0, the first (default) view. The
   * validator accepts only values from 0 to `views().size() - 1`. It is marked as affecting layout
   * because the index decides which view `measure` sizes.
   */
  public static final ElementSync<Integer> SELECTED = ElementSync.field(
          ResourceLocation.parse("mmdlib:context_view"),
          StreamCodec.of(
                  (buffer, value) -> buffer.writeVarInt(value),
                  RegistryFriendlyByteBuf::readVarInt),
          5,
          element -> 0)
          .validate((element, value) -> value >= 0 && value < ((ContextElement) element).views().size())
          .affectsLayout().build();
  public static final ElementAction<ElementActions.Click> BACK = new ElementAction<>(
          ResourceLocation.parse("mmdlib:context_back"),
          ElementActions.Click.CODEC,
          8,
          (context, click) -> {
            // Only click option 0 navigates; any other option returns false and leaves the view
            // unchanged.
            if (click.option() != 0) return false;
            ContextElement element = (ContextElement) context.element();
            // Both `orElseThrow` calls depend on `validate` and `validateScreen` having required
            // ids on this element and on its views.
            context.menu().navigate(element.common().id().orElseThrow(), element.defaultView().common().id().orElseThrow());
            return true;
          });

  @Override
  public List<ElementSync<?>> synchronizedValues() {
    return List.of(SELECTED);
  }

  @Override
  public String selected(ElementStateView state) {
    // The synced value is an index, not an id. This lookup relies on `SELECTED`'s validator
    // keeping it inside `views`.
    return this.views.get(state.get(this, SELECTED)).common().id().orElseThrow();
  }

  @Override
  public String defaultSelection() {
    return this.defaultView().common().id().orElseThrow();
  }

  @Override
  public boolean hasSelection(String selection) {
    // A view without an id is compared as an empty string here instead of throwing.
    return this.views.stream().anyMatch(view -> view.common().id().orElse("").equals(selection));
  }

  @Override
  public boolean select(ElementStates state, String selection) {
    // Linear search by id: the first view with a matching id wins, and its index is stored through
    // `state.set`. An unknown id leaves the state untouched and returns false.
    for (int i = 0; i < this.views.size(); i++)
      if (this.views.get(i).common().id().orElseThrow().equals(selection)) return state.set(this, SELECTED, i);
    return false;
  }

  @Override
  public boolean childVisible(Element child, ElementStateView state) {
    // Uses identity, so only the one view object at the selected index counts as visible.
    return child == this.views.get(state.get(this, SELECTED));
  }
  private final Common common;

  /**
   * View children, in the order they were declared.
   */
  private final List<ViewElement> views;
  public ContextElement(Common common, List<ViewElement> views) {
    // Copies the list before storing it so later changes to the caller's list cannot alter the
    // views.
    views = List.copyOf(views);
    this.common = common;
    this.views = views;
  }


  @Override
  public List<Element> children() {
    return List.copyOf(this.views);
  }

  public ViewElement defaultView() {
    // `getFirst` throws on an empty list; `validate` rejects a context with no views.
    return this.views.getFirst();
  }

  @Override
  public void prepareLayout(LayoutContext context) {
    // Every view except the first (default) one reserves a header with the layout context.
    this.views.stream().skip(1).forEach(context::reserveHeader);
  }

  /**
   * Without a `LayoutContext` (for example a plain `TextMeasure`), `selected` stays null, no view
   * matches, and the default view is returned. With a context that has no selection for this id,
   * the synced index decides instead. A context selection that matches no view id also falls back
   * to the default view.
   */
  public ViewElement selected(TextMeasure text) {
    String selected = null;
    if (text instanceof LayoutContext context) {
      selected = context.selected(this.common.id().orElse(""));
      if (selected == null) return this.views.get(context.state().get(this, SELECTED));
    }
    String selection = selected;
    return this.views.stream()
            .filter(view -> view.common().id().orElse("").equals(selection))
            .findFirst()
            .orElse(this.defaultView());
  }

  @Override
  public int[] measure(TextMeasure text) {
    // Only the selected view is measured, so switching views can change this element's size.
    return ElementLayouts.size(this.selected(text), text);
  }

  @Override
  public boolean stretchX() {
    return true;
  }

  @Override
  public Map<Element, Rect> childLayout(Rect bounds, TextMeasure text) {
    // Keys are compared by identity, so two views that are equal by `equals` still get separate
    // entries.
    IdentityHashMap<Element, Rect> result = new IdentityHashMap<>();
    ViewElement selected = this.selected(text);
    for (ViewElement view : this.views) {
      int[] size = ElementLayouts.size(view, text);
      // Every view is placed at the origin, at least as wide as the bounds. The selected view
      // takes the full bounds height; the others keep their natural height. For bounds 100×60 and
      // a view sized 80×30, the rect is 100×60 if that view is selected, otherwise 100×30.
      result.put(view, new Rect(0, 0, Math.max(bounds.width(), size[0]), view == selected ? bounds.height() : size[1]));
    }
    return result;
  }

  @Override
  public void validate() {
    // The inherited checks run first, then the context-specific id and view checks.
    SynchronizedElement.super.validate();
    if (this.common.id().isEmpty()) {
      throw new IllegalArgumentException("<context> needs an id for buttons to name");
    }
    if (this.views.isEmpty()) {
      throw new IllegalArgumentException("<context> needs a view");
    }
  }

  @Override
  public void validateScreen(Screen screen) {
    for (ViewElement view : this.views) {
      if (view.common().id().isEmpty()) {
        // Reports the offending view's own source and line, not the context's.
        throw new ScreenException(screen.source(view.common()), view.common().line(), "<view> needs an id for buttons to name");
      }
    }
  }

  @Override
  public List<? extends ElementAction<?>> actions() {
    return List.of(ElementActions.CLICK, BACK);
  }

  @Override
  public Optional<ElementAction<ElementActions.Click>> legacyAction(int kind) {
    // Legacy kind 2 maps to `BACK`; every other kind is handled by the inherited mapping.
    return kind == 2 ? Optional.of(BACK) : SynchronizedElement.super.legacyAction(kind);
  }

  @Override
  public Common common() {
    return this.common;
  }

  public List<ViewElement> views() {
    return this.views;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    ContextElement other = (ContextElement) object;
    return Objects.equals(this.common, other.common) &&
            Objects.equals(this.views, other.views);
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that `equals` compares, so equal elements hash alike.
    int hash = 0;
    hash = 31 * hash + Objects.hashCode(this.common);
    hash = 31 * hash + Objects.hashCode(this.views);
    return hash;
  }

  @Override
  public String toString() {
    return "ContextElement[" +
            "common=" + this.common + ", " +
            "views=" + this.views + "]";
  }
}
