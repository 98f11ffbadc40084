/*
 * Lays out a FilterControl tree with ElementFragmentLayout using no text measurement. It then
 * keeps only the leaf controls' bounds, keyed by id in flatten order, along with the fragment
 * height.
 */
package zone.moddev.mc.lib.gui.layout;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zone.moddev.mc.lib.api.automation.FilterControl;

/** Pure bounds for one filter tree inside an automation/stock editor. */
public record FilterPanelLayout(Map<String, Rect> controls, int height) {
    public static FilterPanelLayout of(FilterControl root, int width) {
        if (width < 18) {
            throw new IllegalArgumentException("Editor width");
        }
        List<FilterControl> flattened = FilterControl.flatten(root);
        var fragment = ElementFragmentLayout.of(root, width, TextMeasure.NONE);
        var positions = new LinkedHashMap<String, Rect>();
        for (FilterControl control : flattened) {
            if (control.children().isEmpty()) {
                // If two leaves share an id, the later one replaces the bounds but keeps the first
                // entry's position in the map.
                positions.put(control.id(), fragment.bounds().get(control));
            }
        }
        return new FilterPanelLayout(Collections.unmodifiableMap(positions), fragment.height());
    }
}
