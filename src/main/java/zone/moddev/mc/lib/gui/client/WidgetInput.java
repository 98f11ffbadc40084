package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.CustomElement;

/**
 * Input delivery for installed custom element instances.
 */
public final class WidgetInput extends ElementInput<CustomElement, WidgetInstance> {
    /**
     * Creates input over the custom elements.
     *
     * @param elements elements
     * @param behavior active behaviors by element
     * @param enabled  enabled predicate
     * @param bounds   bounds lookup
     */
    public WidgetInput(List<CustomElement> elements, Function<CustomElement, WidgetInstance> behavior,
                        Predicate<CustomElement> enabled, Function<CustomElement, Rect> bounds) {
        // All lookup and delivery work is done by ElementInput. This type only binds it to custom
        // elements and their widget instances.
        super(elements, behavior, enabled, bounds);
    }
}
