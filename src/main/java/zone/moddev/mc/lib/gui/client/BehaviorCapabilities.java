package zone.moddev.mc.lib.gui.client;

import java.util.Optional;

/**
 * Opt-in capability discovery on an {@link ElementBehavior}. A behavior that must expose
 * another object on the same element implements this and vends it explicitly.
 */
public interface BehaviorCapabilities {
    /**
     * Capability request, or empty when this behavior does not vend that capability.
     */
    <T> Optional<T> capability(Class<T> type);

    /**
     * The behavior itself when it is of the requested class, otherwise a capability it vends
     * through {@link #capability}; empty when neither is available.
     */
    static <T> Optional<T> find(final ElementBehavior behavior, final Class<T> type) {
        // A behavior that already is the requested type wins, so capability() is only asked for
        // types the behavior does not itself implement.
        if (type.isInstance(behavior)) {
            return Optional.of(type.cast(behavior));
        }
        return behavior instanceof BehaviorCapabilities provider ? provider.capability(type) : Optional.empty();
    }
}
