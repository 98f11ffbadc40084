/*
 * Holds a screen with host-side resource counts, inventory counts and per-key sets of binding
 * names. The constructor copies every map and set into unmodifiable ones and rejects any negative
 * count.
 */
package zone.moddev.mc.lib.gui.load;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import zone.moddev.mc.lib.gui.model.Screen;

/** Immutable host resources, inventories and bindings used during validation. */
public record ResourceValidationContext(
        Screen screen, Map<String, Integer> resources,
        Map<String, Integer> inventories, Map<String, Set<String>> bindings) {
    public ResourceValidationContext {
        Objects.requireNonNull(screen);
        resources = Map.copyOf(resources);
        inventories = Map.copyOf(inventories);
        bindings = bindings.entrySet().stream().collect(Collectors.toUnmodifiableMap(
                Map.Entry::getKey, entry -> Set.copyOf(entry.getValue())));
        // Zero passes; only counts below zero fail, in either map. Binding sets carry no counts,
        // so they are not checked.
        if (resources.values().stream().anyMatch(count -> count < 0)
                || inventories.values().stream().anyMatch(count -> count < 0)) {
            throw new IllegalArgumentException("Negative resource count");
        }
    }
}
