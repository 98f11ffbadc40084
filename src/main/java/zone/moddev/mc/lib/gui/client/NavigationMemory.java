/*
 * Keeps a static map from screen id to remembered selections, keyed by navigable context id, so it
 * outlives individual screen instances. navigate and remember write to it, and restore replays a
 * remembered view by submitting the navigate action of a matching visible element.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Navigation;
import zone.moddev.mc.lib.gui.model.containers.NavigableElement;

public final class NavigationMemory {
    private static final Map<ResourceLocation, Map<String, String>> REMEMBERED = new HashMap<>();

    private NavigationMemory() {
    }

    public static void navigate(final ElementAccess access, final String context, final String selection) {
        access.navigate(context, selection);
        // The access is told to navigate first, and the choice is recorded afterwards.
        REMEMBERED.computeIfAbsent(access.screenId(), ignored -> new HashMap<>()).put(context, selection);
    }

    public static void remember(final ElementAccess access, final NavigableElement destination) {
        // Destinations without an id are never remembered; the value stored is the selection read
        // from the current presentation state.
        destination.common().id().ifPresent(id -> REMEMBERED.computeIfAbsent(
                access.screenId(),
                ignored -> new HashMap<>()
        ).put(id, destination.selected(access.presentation().state())));
    }

    public static void restore(final ElementAccess access, final NavigableElement destination) {
        final String id = destination.common().id().orElse(null);
        if (id == null) {
            return;
        }
        final String selected = REMEMBERED.getOrDefault(access.screenId(), Map.of()).get(id);
        // Skips when nothing is remembered, when the remembered view is the default or already
        // current, or when the destination no longer offers it.
        if (selected == null
                || selected.equals(destination.defaultSelection())
                || selected.equals(destination.selected(access.presentation().state()))
                || !destination.hasSelection(selected)) {
            return;
        }
        // Finds a visible element bound to navigate this context to the remembered view whose
        // navigate action is the NAVIGATE instance itself, and submits a synthetic click (button
        // 0, modifiers 0, value 0); stops at the first accepted submit, else tries the next
        // candidate.
        for (final Element element : access.elements()) {
            final Navigation binding = element.navigation().orElse(null);
            if (binding == null
                    || !binding.target().context().equals(id)
                    || !binding.target().view().equals(selected)
                    || !access.presentation().visible(element)
                    || element.action(Navigation.NAVIGATE.id()).orElse(null) != Navigation.NAVIGATE) {
                continue;
            }
            if (access.submit(element, Navigation.NAVIGATE, new ElementActions.Click(0, 0, 0))) {
                return;
            }
        }
    }
}
