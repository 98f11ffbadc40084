package zone.moddev.mc.lib.gui.model.containers;

import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.sync.ElementStateView;

/// Optional interface for containers that show children selectively.
public interface SelectiveContainer extends Element {
    /**
     * Reads the visibility of one child from synchronized state.
     */
    boolean childVisible(Element child, ElementStateView state);
}
