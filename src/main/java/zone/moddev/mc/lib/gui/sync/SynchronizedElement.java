package zone.moddev.mc.lib.gui.sync;

import java.util.List;

import zone.moddev.mc.lib.gui.model.Element;

/** Optional element interface for elements that declare synchronized values. */
public interface SynchronizedElement extends Element {
    /**
     * At most 16 definitions per element, each with a distinct id.
     */
    List<ElementSync<?>> synchronizedValues();
}
