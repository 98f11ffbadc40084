package zone.moddev.mc.lib.gui.client;

/**
 * Lets renderers read the selected group and face modes; every face counts as available unless
 * this is overridden.
 */
public interface SideConfigPresentation {
    int selection();

    default boolean faceAvailable(int group, int face) {
        return true;
    }

    int sideMode(int group, int face);
}
