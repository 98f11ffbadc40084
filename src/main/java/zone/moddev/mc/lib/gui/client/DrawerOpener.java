/*
 * Callback taking a drawer id and returning a boolean result.
 */
package zone.moddev.mc.lib.gui.client;

@FunctionalInterface
public interface DrawerOpener {
    boolean open(String id);
}
