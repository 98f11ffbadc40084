package zone.moddev.mc.lib.gui.client;

import zone.moddev.mc.lib.gui.WidgetAction;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.CustomElement;

/**
 * Runtime state available to custom element instances.
 */
public interface WidgetAccess {
    /**
     * Returns the custom element definition.
     */
    CustomElement element();

    /**
     * Returns the element's screen bounds.
     */
    Rect bounds();

    /**
     * Returns the current value for the element's bound variable, if any.
     */
    Object value();

    /**
     * Returns the configured maximum value, if one is available.
     */
    Object maximum();

    /**
     * Returns whether a change to this element is pending.
     */
    boolean pending();

    /**
     * Submits one element-scoped custom action.
     *
     * @param action element action
     * @param body   request body matching the action
     * @param <T>    body type
     * @return whether the action was submitted
     */
    <T> boolean submit(WidgetAction<T> action, T body);
}
