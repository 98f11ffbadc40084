/*
 * Mutable context shared through one layout pass. Elements reserve minimum widths and headers
 * while preparing, and read them back later. It forwards text widths to the wrapped TextMeasure.
 * It exposes either a selection map or a state view, depending on the constructor, and the other
 * falls back to an empty map or ElementStateView.DEFAULTS.
 */
package zone.moddev.mc.lib.gui.layout;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.sync.ElementStateView;

/** Collects reserved widths, headers and state while a Screen is laying out. */
public final class LayoutContext implements TextMeasure {
    private final TextMeasure text;
    /**
     * Keyed by identity, so equal but distinct elements keep separate reservations.
     */
    private final Map<Element, Integer> minimumWidths = new IdentityHashMap<>();
    private final Map<String, String> selections;
    private final ElementStateView state;
    private final Set<Element> headers =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public LayoutContext(TextMeasure text, Map<String, String> selections) {
        this.text = text;
        // Map.copyOf takes a snapshot and rejects null keys or values.
        this.selections = Map.copyOf(selections);
        state = ElementStateView.DEFAULTS;
    }

    public LayoutContext(TextMeasure text, ElementStateView state) {
        this.text = text;
        this.state = Objects.requireNonNull(state);
        this.selections = Map.of();
    }

    public void reserveWidth(Element element, int width) {
        // Keeps the largest width reserved, so a later smaller reservation never lowers it.
        minimumWidths.merge(element, width, Math::max);
    }

    public int minimumWidth(Element element, int automatic) {
        // Example: a reservation of 50 with automatic 40 gives 50. An element with no reservation
        // gets max(automatic, 0).
        return Math.max(automatic, minimumWidths.getOrDefault(element, 0));
    }

    public ElementStateView state() {
        return state;
    }

    @Override
    public int width(Text value) {
        return text.width(value);
    }

    public String selected(String key) {
        // Returns null for an unknown key, and always null when built with the state constructor.
        return selections.get(key);
    }

    public void reserveHeader(Element element) {
        headers.add(element);
    }

    public boolean hasHeader(Element element) {
        return headers.contains(element);
    }
}
