package zone.moddev.mc.lib.gui.runtime.component;

import java.util.List;

import zone.moddev.mc.lib.gui.model.Element;

/**
 * Optional per-menu collaborator for a {@code MachineMenu}. Factories must return a fresh
 * instance for every menu; interfaces let components observe only the menu operations they need.
 */
public interface MenuComponent {
    /**
     * Every hook defaults to a no-op or an empty result, so a component overrides only the
     * callbacks it uses.
     */
    default List<? extends Element> presentationRoots() {
        return List.of();
    }

    default void tickClient() {
    }

    default void beforeBroadcast() {
    }

    default void broadcast() {
    }

    default void beforeInteraction() {
    }

    default void afterInteraction() {
    }

    default void removed() {
    }

    default boolean pendingInventory() {
        return false;
    }
}
