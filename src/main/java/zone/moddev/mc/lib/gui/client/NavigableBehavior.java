/*
 * Ties a navigable element's selection to NavigationMemory: the remembered view is restored once
 * on first initialization, and the current selection is recorded after every action result.
 */
package zone.moddev.mc.lib.gui.client;

import zone.moddev.mc.lib.gui.model.containers.NavigableElement;

public class NavigableBehavior extends DefaultElementBehavior {
    private final NavigableElement destination;
    private boolean initialized;

    public NavigableBehavior(final NavigableElement destination, final ElementAccess access) {
        super(access);
        this.destination = destination;
    }

    @Override
    public void initialized() {
        // Guards against repeated initialized calls replaying the remembered navigation again.
        if (initialized) {
            return;
        }
        initialized = true;
        NavigationMemory.restore(access, destination);
    }

    @Override
    public void actionResult(final boolean accepted) {
        super.actionResult(accepted);
        NavigationMemory.remember(access, destination);
    }
}
