package zone.moddev.mc.lib.gui.client;

/**
 * Supplies a group's tint colour.
 */
public interface GroupColourProvider {
    /**
     * Returns the group's tint as a packed int colour.
     */
    int groupColour();
}
