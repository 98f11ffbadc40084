/*
 * Default click handling for GUI elements, tried in order: direct interaction, then the click
 * method (by default a navigation binding), then recipe display, then generic click actions. A
 * navigation accepted by access.click is kept in pendingNavigation until actionResult records its
 * destination in NavigationMemory.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.Objects;

import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.model.Navigation;
import zone.moddev.mc.lib.gui.model.containers.NavigableElement;

public class DefaultElementBehavior implements ElementBehavior {
    protected final ElementAccess access;
    private Navigation pendingNavigation;

    public DefaultElementBehavior(ElementAccess access) {
        this.access = Objects.requireNonNull(access);
    }

    /**
     * When true, an interactive element's click is sent as CLICK before click() is consulted.
     */
    protected boolean directInteraction() {
        return true;
    }

    protected Click click(double x, double y, int button) {
        Navigation binding = access.element().navigation().orElse(null);
        if (binding == null) {
            return Click.PASS;
        }
        NavigableElement destination = binding.resolve(access.presentation()::find).orElse(null);
        if (destination == null) {
            return Click.PASS;
        }
        // Consumes the click even when the NAVIGATE action is refused; only an accepted action
        // stores the binding and records the navigation.
        if (access.click(Navigation.NAVIGATE, button, 0)) {
            pendingNavigation = binding;
            NavigationMemory.navigate(access, binding.target().context(),
                    binding.destination(destination, access.presentation().state()));
        }
        return Click.CONSUME;
    }

    @Override
    public void actionResult(boolean accepted) {
        // Falls back to the element's current binding when no click stored one, so a result
        // arriving with no pending navigation still updates memory.
        var binding = pendingNavigation != null ? pendingNavigation : access.element().navigation().orElse(null);
        if (binding != null) {
            binding.resolve(access.presentation()::find)
                    .ifPresent(destination -> NavigationMemory.remember(access, destination));
        }
        pendingNavigation = null;
    }

    @Override
    public Click mouseClicked(double x, double y, int button) {
        // Only buttons 0 and 1 are handled; any other button passes.
        if (button < 0 || button > 1) {
            return Click.PASS;
        }
        if (directInteraction() && access.element().interactive()) {
            access.click(ElementActions.CLICK, button, 0);
            return Click.CONSUME;
        }
        Click result = click(x, y, button);
        if (result != Click.PASS) {
            return result;
        }
        if (!access.element().common().jeiRecipes().isEmpty() && access.showRecipes()) {
            return Click.CONSUME;
        }
        if (access.element().common().clicks().any()) {
            access.click(ElementActions.CLICK, button, 0);
            return Click.CONSUME;
        }
        return Click.PASS;
    }
}
