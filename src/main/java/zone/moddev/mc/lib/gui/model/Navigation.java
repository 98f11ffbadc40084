/*
 * Toggles a navigable element between a target view and its default view. The NAVIGATE click
 * action runs only for option 0. It takes the clicked element's navigation binding and calls
 * select with the screen's find and the menu's element states. resolve looks up the context
 * element by id, validate checks the references when a screen is built, and select uses
 * destination to decide where to go.
 */
package zone.moddev.mc.lib.gui.model;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.model.containers.NavigableElement;
import zone.moddev.mc.lib.gui.sync.ElementStateView;
import zone.moddev.mc.lib.gui.sync.ElementStates;

/** Navigation to a view of a navigable element; navigating again returns to its default view. */
public record Navigation(ViewRef target) {
    public Navigation {
        Objects.requireNonNull(target);
    }

    /** Shared click behavior for every element that can navigate. */
    public static final ElementAction<ElementActions.Click> NAVIGATE = new ElementAction<>(
            ResourceLocation.parse("mmdlib:navigate"),
            ElementActions.Click.CODEC,
            8,
            (context, click) -> click.option() == 0 && context.element().navigation()
                    .map(binding -> binding.select(context.menu().bound.screen()::find, context.menu().elementStates()))
                    .orElse(false));

    /**
     * Yields empty both when no element has the context id and when the element found is not a
     * NavigableElement.
     */
    public Optional<NavigableElement> resolve(Function<String, Optional<Element>> find) {
        return find.apply(target.context()).filter(NavigableElement.class::isInstance).map(NavigableElement.class::cast);
    }

    /**
     * Fails with IllegalArgumentException if the context is not navigable, the target view is not
     * a selection of it, or its default selection is itself invalid.
     */
    public void validate(Screen screen) {
        var container = resolve(screen::find).orElseThrow(() ->
                new IllegalArgumentException("shows names no navigable element: " + target.context()));
        if (!container.hasSelection(target.view())) {
            throw new IllegalArgumentException("shows names no view: " + target);
        }
        if (!container.hasSelection(container.defaultSelection())) {
            throw new IllegalArgumentException("Navigation default is not a valid selection: " + target.context());
        }
    }

    /**
     * Acts as a toggle: with target view "settings" and default "main", a current selection of
     * "settings" gives "main", and any other selection gives "settings".
     */
    public String destination(NavigableElement container, ElementStateView state) {
        return container.selected(state).equals(target.view()) ? container.defaultSelection() : target.view();
    }

    /** Performs the binding once; callers decide which input shares that behavior. */
    public boolean select(Function<String, Optional<Element>> find, ElementStates state) {
        // At runtime a missing container or view returns false instead of throwing, unlike
        // validate.
        var container = resolve(find).orElse(null);
        if (container == null || !container.hasSelection(target.view())) {
            return false;
        }
        String destination = destination(container, state);
        if (!container.hasSelection(destination)) {
            return false;
        }
        container.select(state, destination);
        // Success is reported only if the state really holds the destination after select, so a
        // selection the container refuses counts as not handled.
        return container.selected(state).equals(destination);
    }
}
