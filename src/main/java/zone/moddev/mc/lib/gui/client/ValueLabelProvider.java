package zone.moddev.mc.lib.gui.client;

import java.util.Optional;

import zone.moddev.mc.lib.gui.model.Text;

/** Optional custom label for elements that usually show one variable value. */
public interface ValueLabelProvider {
    /**
     * Empty when the element has no custom label.
     */
    Optional<Text> valueLabel();
}
