/*
 * Service that submits filter edits, plus a helper that finds the service through element access.
 */
package zone.moddev.mc.lib.gui.client;

import zone.moddev.mc.lib.api.automation.FilterControl;

@FunctionalInterface 
public interface FilterEdits {
    boolean submit(FilterControl control, int entry, String value);

    /**
     * Returns false without submitting while an edit for the control is pending or when no service
     * is registered.
     */
    static boolean submit(ElementAccess access, FilterControl control, int entry, String value) {
        return !access.pending(control) && access.service(FilterEdits.class)
            .map(service -> service.submit(control, entry, value)).orElse(false);
    }
}
