/*
 * Reads one synchronized field of an element; the DEFAULTS view ignores stored state and returns
 * each field's declared initial value.
 */
package zone.moddev.mc.lib.gui.sync;

import zone.moddev.mc.lib.gui.model.Element;

/** Read-only view of element states. */
public interface ElementStateView {
    <T> T get(Element element, ElementSync<T> field);

    ElementStateView DEFAULTS = new ElementStateView() {
        @Override public <T> T get(Element element, ElementSync<T> field) {
            return field.initial(element);
        }
    };
}
