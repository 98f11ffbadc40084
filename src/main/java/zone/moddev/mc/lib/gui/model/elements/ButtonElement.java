/*
 * An immutable button model that shows text, a fixed icon, or an icon and label picked from lists
 * by the bound value, and that can open another view. A Boolean or Number value becomes an index
 * into icons or valueLabels through stateIndex, and having either list narrows the accepted value
 * types to boolean and whole numbers. validate enforces how captions, icons, tooltips, state lists
 * and navigation may combine, and equality and hashing cover all seven fields.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Navigation;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.ValueContract;
import zone.moddev.mc.lib.gui.model.ViewRef;
import zone.moddev.mc.lib.gui.value.ValueType;
import zone.moddev.mc.lib.gui.value.ValueTypeRegistry;
import zone.moddev.mc.lib.gui.value.ValueTypes;

/** Clickable button; a button always needs text or an icon, and may pick an icon or label per bound value. */
public class ButtonElement implements ButtonControl {
    /**
     * Boolean maps to 1 or 0, Number to its truncated long value, and anything else including null
     * to 0; an index outside 0 to count-1 falls back to 0, so 5 with 3 entries gives 0 and 2.9
     * gives 2.
     */
    private int stateIndex(Object value, int count) {
        var index = value instanceof Boolean bool ? (bool ? 1L : 0L)
                : value instanceof Number number ? number.longValue() : 0L;
        return index >= 0 && index < count ? (int) index : 0;
    }

    @Override
    public Optional<ResourceLocation> iconFor(Object value) {
        // With no per-value icons the fixed icon is returned, which may itself be empty.
        return icons.isEmpty() ? icon : Optional.of(icons.get(stateIndex(value, icons.size())));
    }

    @Override public Optional<Text> labelFor(Object value) {
        return valueLabels.isEmpty() ? Optional.empty() : Optional.of(valueLabels.get(stateIndex(value, valueLabels.size())));
    }

    /**
     * Uses the same size rule as the ButtonControl default, reading the fields directly.
     */
    @Override public int[] measure(TextMeasure measure) {
        return flat ? new int[] { 14, 14 } : text.isPresent() ? new int[] { Math.max(20, measure.width(text.get()) + 8), 20 }
                : new int[] { 20, 20 };
    }
    private final Common common;
    private final Optional<Text> text;
    private final Optional<ResourceLocation> icon;
    private final Optional<ViewRef> shows;
    private final List<ResourceLocation> icons;
    private final List<Text> valueLabels;
    private final boolean flat;

    /**
     * Lets subclasses wrap an existing button; the lists are already unmodifiable copies, so
     * sharing them is fine.
     */
    protected ButtonElement(ButtonElement source) {
        this(source.common, source.text, source.icon, source.shows, source.icons,
                source.valueLabels, source.flat);
    }

    public ButtonElement(Common common, Optional<Text> text,
                         Optional<ResourceLocation> icon, Optional<ViewRef> shows) {
        this(common, text, icon, shows, List.of(), List.of(), false);
    }

    public ButtonElement(Common common, Optional<Text> text,
                          Optional<ResourceLocation> icon, Optional<ViewRef> shows,
                          List<ResourceLocation> icons, List<Text> valueLabels) {
        this(common, text, icon, shows, icons, valueLabels, false);
    }

    public ButtonElement(Common common, Optional<Text> text,
                         Optional<ResourceLocation> icon, Optional<ViewRef> shows,
                         List<ResourceLocation> icons, List<Text> valueLabels, boolean flat) {
        // Copies the lists before assignment so callers cannot change them later; List.copyOf
        // rejects null lists or entries.
        icons = List.copyOf(icons); valueLabels = List.copyOf(valueLabels);
        this.common = common; this.text = text; this.icon = icon; this.shows = shows;
        this.icons = icons; this.valueLabels = valueLabels; this.flat = flat;
    }

    @Override public Set<ValueType<?>> valueKinds(WidgetTypes widgets) {
        // Without state lists any globally registered binding type is accepted; with them only
        // boolean and whole values, the kinds stateIndex turns into indexes.
        return icons.isEmpty() && valueLabels.isEmpty()
                ? ValueTypeRegistry.GLOBAL.bindingTypes()
                : Set.of(ValueTypes.BOOLEAN, ValueTypes.WHOLE);
    }

    @Override public void validate() {
        // Checks run in order and the first failing rule decides the message.
        ButtonControl.super.validate();
        if (flat && text.isPresent()) throw new IllegalArgumentException("A flat button uses an icon, not a text caption");
        if (common.tooltip().isEmpty()) throw new IllegalArgumentException("<button> needs a tooltip saying what it does");
        // A list of per-value icons alone is enough to satisfy the need for something visible.
        if (text.isEmpty() && icon.isEmpty() && icons.isEmpty()) throw new IllegalArgumentException("<button> needs text or icon");
        if (!icons.isEmpty() || !valueLabels.isEmpty()) ValueContract.require(this, "a stateful <button>", false);
        // Counts are only compared when both lists are non-empty; a single list of any length is
        // allowed.
        if (!icons.isEmpty() && !valueLabels.isEmpty() && icons.size() != valueLabels.size())
            throw new IllegalArgumentException("button icons and value-labels must have equal counts");
        // A button either opens a view or runs click handlers, never both.
        if (shows.isPresent() && common.clicks().any()) throw new IllegalArgumentException("A <button> that shows a view cannot also have click handlers");
    }

    /** Navigation to the shown view, if any. */
    @Override public Optional<Navigation> navigation() { return shows.map(Navigation::new); }
    /**
     * Re-exposes the navigation action from Navigation under the button type.
     */
    public static final ElementAction<ElementActions.Click> NAVIGATE = Navigation.NAVIGATE;

    @Override public Common common() { return common; }
    public Optional<Text> text() { return text; }
    public Optional<ResourceLocation> icon() { return icon; }
    public Optional<ViewRef> shows() { return shows; }
    public List<ResourceLocation> icons() { return icons; }
    public List<Text> valueLabels() { return valueLabels; }
    public boolean flat() { return flat; }

    @Override public boolean equals(Object object) {
        if (this == object) return true;
        // The exact class comparison means a subclass such as BoundButtonElement never equals a
        // plain ButtonElement with the same fields.
        if (object == null || getClass() != object.getClass()) return false;
        var other = (ButtonElement) object;
        return Objects.equals(common, other.common) && Objects.equals(text, other.text)
                && Objects.equals(icon, other.icon) && Objects.equals(shows, other.shows)
                && Objects.equals(icons, other.icons) && Objects.equals(valueLabels, other.valueLabels)
                && flat == other.flat;
    }

    @Override public int hashCode() {
        // Combines the same fields in the same order that equals compares them.
        var hash = 0;
        hash = 31 * hash + Objects.hashCode(common);
        hash = 31 * hash + Objects.hashCode(text);
        hash = 31 * hash + Objects.hashCode(icon);
        hash = 31 * hash + Objects.hashCode(shows);
        hash = 31 * hash + Objects.hashCode(icons);
        hash = 31 * hash + Objects.hashCode(valueLabels);
        hash = 31 * hash + Boolean.hashCode(flat);
        return hash;
    }

    @Override public String toString() {
        return "ButtonElement[common=" + common + ", text=" + text + ", icon=" + icon + ", shows=" + shows + ", icons="
                + icons + ", valueLabels=" + valueLabels + ", flat=" + flat + "]";
    }
}
