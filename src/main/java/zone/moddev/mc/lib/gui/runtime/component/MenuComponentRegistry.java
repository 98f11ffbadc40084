/*
 * Holds component registrations keyed by id, each with an order, a factory and sorted sync fields,
 * and turns them into a MenuComponents set for one menu. create runs the factories by ascending
 * order with ties broken by id and skips those that return null. It rejects any instance already
 * issued, then builds ComponentStates from the full schema. schema and fingerprint depend only on
 * the registrations, so registries with equal registrations give the same field addresses and the
 * same fingerprint.
 */
package zone.moddev.mc.lib.gui.runtime.component;

import com.google.common.collect.MapMaker;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import zone.moddev.mc.lib.gui.runtime.MachineMenu;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;

/**
 * Ordered registry of per-menu component factories. Factories receive their dependencies through
 * an explicit {@link Context}.
 */
public final class MenuComponentRegistry {
    /**
     * Filled with the built-in components when the class initializes.
     */
    public static final MenuComponentRegistry GLOBAL = builtins();

    /**
     * Per-create inputs for factories: the menu and inventory are required, the screen host may be
     * null, and services caches one object per class for this context only.
     */
    public static final class Context {
        private final MachineMenu menu;
        private final Inventory inventory;
        private final ScreenHost host;
        private final boolean client;
        private final Map<Class<?>, Object> services = new HashMap<>();

        public Context(final MachineMenu menu, final Inventory inventory, final ScreenHost host,
                       final boolean client) {
            this.menu = Objects.requireNonNull(menu);
            this.inventory = Objects.requireNonNull(inventory);
            this.host = host;
            this.client = client;
        }

        public MachineMenu menu() {
            return this.menu;
        }

        public Inventory inventory() {
            return this.inventory;
        }

        public ScreenHost host() {
            return this.host;
        }

        public boolean client() {
            return this.client;
        }

        public <T> T shared(final Class<T> type, final Supplier<T> factory) {
            // The first call for a class runs the factory and stores its result, and a null result
            // throws. Later calls return the stored object and ignore their own factory.
            return type.cast(this.services.computeIfAbsent(type, key -> Objects.requireNonNull(factory.get())));
        }
    }

    private record Registration<T extends MenuComponent>(MenuComponentKey<T> key, int order,
                                                          Function<Context, T> factory,
                                                          List<ComponentSync<?>> fields) {
        MenuComponent create(final Context context) {
            final T value = factory.apply(context);
            // The cast through the key's class turns a result of another type into a
            // ClassCastException.
            return value == null ? null : key.type().cast(value);
        }
    }

    private final Map<ResourceLocation, Registration<?>> registrations = new HashMap<>();
    /**
     * Guava weak keys compare by identity and drop a component once it is no longer reachable, so
     * only live instances count as already issued.
     */
    private final Map<MenuComponent, Boolean> issued = new MapMaker().weakKeys().makeMap();

    public static MenuComponentRegistry builtins() {
        final MenuComponentRegistry registry = new MenuComponentRegistry();
        BuiltinMenuComponents.register(registry);
        return registry;
    }

    public synchronized <T extends MenuComponent> void register(final MenuComponentKey<T> key,
                                                                 final int order,
                                                                 final Function<Context, T> factory,
                                                                 final ComponentSync<?>... fields) {
        Objects.requireNonNull(factory);
        // Ids must be unique across keys, even when the component class differs.
        if (registrations.putIfAbsent(key.id(),
                new Registration<>(key, order, factory, declarations(fields))) != null) {
            throw new IllegalArgumentException("Duplicate menu component: " + key.id());
        }
    }

    /** Replaces only a previously registered component with the same key. */
    public synchronized <T extends MenuComponent> void replace(final MenuComponentKey<T> key,
                                                                final int order,
                                                                final Function<Context, T> factory,
                                                                final ComponentSync<?>... fields) {
        final Registration<?> previous = registrations.get(key.id());
        // Key equality compares both id and class, so the same id with another class is refused.
        if (previous == null || !previous.key().equals(key)) {
            throw new IllegalArgumentException("Unknown menu component key: " + key.id());
        }
        registrations.put(key.id(),
                new Registration<>(key, order, Objects.requireNonNull(factory), declarations(fields)));
    }

    private static List<ComponentSync<?>> declarations(final ComponentSync<?>[] fields) {
        final HashSet<ResourceLocation> names = new HashSet<>();
        for (final ComponentSync<?> field : fields) {
            if (!names.add(field.id())) {
                throw new IllegalArgumentException("Duplicate component field: " + field.id());
            }
        }
        // Field ids must be unique within one component and are sorted by their string form, which
        // fixes their place in the schema.
        return Arrays.stream(fields).sorted(Comparator.comparing(field -> field.id().toString())).toList();
    }

    public synchronized List<ComponentStates.Declaration> schema() {
        // Lists components sorted by id string, each followed by its sorted fields. It includes
        // components whose factories later return null, and this order sets each field's address
        // in ComponentStates.
        return this.registrations.values().stream()
                .sorted(Comparator.comparing(r -> r.key().id().toString()))
                .flatMap(r -> r.fields().stream().map(f -> new ComponentStates.Declaration(r.key(), f)))
                .toList();
    }

    private List<Registration<?>> ordered() {
        // Lower order values come first; equal orders fall back to the id string.
        return registrations.values().stream()
                .sorted(Comparator.comparingInt(Registration<?>::order)
                        .thenComparing(r -> r.key().id().toString()))
                .toList();
    }

    public synchronized String fingerprint() {
        // Joins id, class name, order and field fingerprints in creation order, so a change to any
        // of them changes the string.
        return ordered().stream()
                .map(r -> r.key().id() + "/" + r.key().type().getName() + "/" + r.order() + "/"
                        + r.fields().stream().map(ComponentSync::fingerprint).toList())
                .toList().toString();
    }

    public synchronized MenuComponents create(final Context context) {
        final LinkedHashMap<MenuComponentKey<?>, MenuComponent> result = new LinkedHashMap<>();
        for (final Registration<?> registration : ordered()) {
            final MenuComponent component = registration.create(context);
            if (component == null) continue;
            // A factory that returns an instance still held from this or an earlier create call
            // fails here.
            if (this.issued.putIfAbsent(component, Boolean.TRUE) != null) {
                throw new IllegalArgumentException(
                        "Menu component factories must return fresh instances: " + registration.key().id());
            }
            result.put(registration.key(), component);
        }
        return new MenuComponents(context.menu(), result,
                new ComponentStates(this.schema(), result, context.inventory().player.registryAccess()));
    }
}
