/*
 * Registry that maps element classes to factories producing an ElementBehavior, with GLOBAL filled
 * by the built-in registrations. register rejects a class that already has a factory and replace
 * requires one, so adding and overriding are separate steps. create uses the exact runtime class,
 * else the single most specific registered supertype, else a DefaultElementBehavior. Every method
 * touching the map is synchronized on the registry.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import zone.moddev.mc.lib.gui.model.Element;

public final class ElementBehaviors {
    public static final ElementBehaviors GLOBAL = builtins();

    private final Map<Class<? extends Element>, Function<ElementAccess, ElementBehavior>> factories = new HashMap<>();

    public static ElementBehaviors builtins() {
        var registry = new ElementBehaviors();
        BuiltinElementClients.registerBehaviors(registry);
        return registry;
    }

    public synchronized <E extends Element> void register(Class<E> type, Factory<E> factory) {
        Objects.requireNonNull(type);
        Objects.requireNonNull(factory);
        // The typed factory is wrapped so the access's element is cast to the registered type; on
        // a duplicate the existing entry stays and the call throws.
        if (factories.putIfAbsent(type, access -> factory.create(type.cast(access.element()), access)) != null)
            throw new IllegalArgumentException("Duplicate element behavior: " + type.getName());
    }

    public synchronized <E extends Element> void replace(Class<E> type, Factory<E> factory) {
        Objects.requireNonNull(factory);
        if (!factories.containsKey(type))
            throw new IllegalArgumentException("Missing element behavior: " + type.getName());
        // The new factory is wrapped the same way as in register and overwrites the old entry.
        factories.put(type, access -> factory.create(type.cast(access.element()), access));
    }

    /** Uses the exact type's factory, else the most specific registered supertype's. */
    @SuppressWarnings("unchecked")
    public synchronized ElementBehavior create(ElementAccess access) {
        var type = (Class<? extends Element>) access.element().getClass();
        // A factory returning null fails here with a NullPointerException rather than yielding a
        // null behaviour.
        var exact = factories.get(type);
        if (exact != null) return Objects.requireNonNull(exact.apply(access));

        // Candidates are all registered classes or interfaces that the element's runtime class
        // extends or implements.
        var candidates = factories.keySet().stream()
                .filter(key -> key.isAssignableFrom(type))
                .toList();
        // Keeps candidates that no other candidate subclasses. With A and B registered and the
        // element's class extending B, which extends A, A is dropped and B kept; two unrelated
        // interfaces both implemented would both survive.
        var specific = candidates.stream()
                .filter(key -> candidates.stream()
                        .noneMatch(other -> key != other && key.isAssignableFrom(other)))
                .toList();
        // Names are sorted so the error message is the same whatever the map's iteration order.
        if (specific.size() > 1) throw new IllegalArgumentException(
                "Ambiguous element behaviors for " + type.getName() + ": "
                        + specific.stream().map(Class::getName).sorted().toList());
        return specific.isEmpty()
                ? new DefaultElementBehavior(access)
                : Objects.requireNonNull(factories.get(specific.getFirst()).apply(access));
    }

    @FunctionalInterface
    public interface Factory<E extends Element> {
        ElementBehavior create(E element, ElementAccess access);
    }
}
