/*
 * A component that writes synced values and may react when they are applied.
 */
package zone.moddev.mc.lib.gui.runtime.component;

public interface MenuSnapshot extends MenuComponent {
    void snapshot(ComponentSnapshot values);
    default void applied(ComponentStateView values) {}
}
