package zone.moddev.mc.lib.gui.client;

import java.util.Optional;

import zone.moddev.mc.lib.gui.model.Text;

/**
 * Supplies a group's optional label.
 */
public interface GroupLabelProvider {
    /**
     * Empty when the group carries no label.
     */
    Optional<Text> groupLabel();
}
