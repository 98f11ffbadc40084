/*
 * Keeps material event contracts keyed by event name and callbacks keyed by ResourceLocation, and
 * runs a callback when an event is dispatched for an id or for a material. Callbacks come either
 * from code through registerCallback or from JSON extensions that name a public static
 * Class#method. Those names are resolved to MethodHandles, checked against the event's MethodType
 * and wrapped as callbacks. A material maps event names to callback ids: dispatch looks up the
 * bound callback, and listen feeds NeoForge bus events through that path. Mutating methods are
 * synchronized, and the concurrent maps let readers run without the lock.
 */
package zone.moddev.mc.lib.api;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

import zone.moddev.mc.lib.common.codecs.EventExtension;
import zone.moddev.mc.lib.common.types.MMDLibEventCallback;
import zone.moddev.mc.lib.common.types.MMDMaterial;

/**
 * Callback registry and MethodHandle dispatcher for material events.
 */
public final class MaterialEvents {
    /**
     * Maps each name to the key registerEvent built; dispatch and registerCallback compare the key
     * they are given against this one with equals.
     */
    private final ConcurrentHashMap<String, MaterialEvent<?>> events = new ConcurrentHashMap<>();

    /**
     * Holds callbacks from registerCallback and from loadExtension in one map, so an id must be
     * unique across both sources.
     */
    private final ConcurrentHashMap<ResourceLocation, MMDLibEventCallback<?>> callbacks = new ConcurrentHashMap<>();
    /**
     * Has the same names as events; loadExtension looks contracts up by the type string in an
     * extension entry.
     */
    private final ConcurrentHashMap<String, MethodContract<?>> contracts = new ConcurrentHashMap<>();
    /**
     * Only extension-loaded handlers go here, so it is always a subset of callbacks.
     */
    private final ConcurrentHashMap<ResourceLocation, ResolvedEventHandler<?>> resolved = new ConcurrentHashMap<>();

    /**
     * Bundles the handler MethodType that resolve checks with the invoker that turns a context
     * object into arguments for that handle.
     */
    private record MethodContract<C>(MaterialEvent<C> event, MethodType signature, MethodEventInvoker<C> invoker) {
    }

    /**
     * Because the built-ins are installed here, their names are already taken in every new
     * registry.
     */
    public MaterialEvents() {
        MaterialEventTypes.install(this);
    }

    public <C> MaterialEvent<C> registerEvent(String name, Class<C> contextType) {
        // With the default contract a handler has one parameter of the context type; invoke,
        // unlike invokeExact, adapts the Object-typed argument to that parameter with a cast.
        return registerEvent(name, contextType, MethodType.methodType(void.class, contextType), (method, context) -> {
            method.invoke((Object) context);
        });
    }

    public synchronized <C> MaterialEvent<C> registerEvent(String name, Class<C> contextType, MethodType signature,
                                                           MethodEventInvoker<C> invoker) {
        Objects.requireNonNull(signature);
        Objects.requireNonNull(invoker);
        // The wrapped callbacks have no result to return, so a non-void signature is rejected
        // before any state changes.
        if (signature.returnType() != void.class) {
            throw new IllegalArgumentException("Event handlers must return void");
        }
        var key = new MaterialEvent<>(name, contextType);
        // putIfAbsent runs before the contract is stored, so a duplicate name throws and the first
        // registration keeps both its key and its contract.
        if (this.events.putIfAbsent(name, key) != null) {
            throw new IllegalArgumentException("Event already registered: " + name);
        }
        this.contracts.put(name, new MethodContract<>(key, signature, invoker));
        return key;
    }

    public synchronized <C> void registerCallback(ResourceLocation id, MaterialEvent<C> event,
                                                  Consumer<? super C> callback) {
        // A key whose name is registered but whose context type differs is not equal to the stored
        // key and is rejected.
        if (!event.equals(this.events.get(event.name()))) {
            throw new IllegalArgumentException("Event is not registered here: " + event.name());
        }
        // A duplicate id throws and leaves the existing callback in place; a null id throws
        // NullPointerException.
        if (this.callbacks.putIfAbsent(Objects.requireNonNull(id), new MMDLibEventCallback<>(event, callback)) != null) {
            throw new IllegalArgumentException("Callback already registered: " + id);
        }
    }

    public List<ResolvedEventHandler<?>> loadExtension(EventExtension extension, ClassLoader loader) {
        return loadExtension(extension, loader, "<extension>");
    }

    public synchronized List<ResolvedEventHandler<?>> loadExtension(EventExtension extension, ClassLoader loader,
                                                                    String source) {
        Objects.requireNonNull(extension);
        Objects.requireNonNull(loader);
        Objects.requireNonNull(source);
        // Every entry is checked and resolved into pending before anything is committed, so one
        // bad entry leaves the registry unchanged; checking pending also catches an id repeated
        // within the same extension, and LinkedHashMap keeps file order for the result.
        var pending = new LinkedHashMap<ResourceLocation, ResolvedEventHandler<?>>();
        for (var definition : extension.events()) {
            if (this.callbacks.containsKey(definition.id()) || pending.containsKey(definition.id())) {
                throw new IllegalArgumentException(source + ": Duplicate callback ID: " + definition.id());
            }
            var contract = this.contracts.get(definition.type());
            if (contract == null) {
                throw new IllegalArgumentException(source + ": Unknown event type " + definition.type() + " for " + definition.id());
            }
            pending.put(definition.id(), resolve(definition, contract, loader, source));
        }
        // Commits only after every entry has resolved; each id goes into both callbacks and
        // resolved.
        pending.forEach((id, binding) -> {
            this.callbacks.put(id, binding.callback());
            this.resolved.put(id, binding);
        });
        return List.copyOf(pending.values());
    }

    public List<ResolvedEventHandler<?>> loadExtension(Path file, ClassLoader loader) throws IOException {
        EventExtension extension;
        // Only RuntimeException is wrapped, so an IOException from opening or reading the file
        // propagates unchanged; JSON and codec errors become IllegalArgumentException prefixed
        // with the path.
        try (var reader = Files.newBufferedReader(file)) {
            extension = EventExtension.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow();
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException(file + ": " + ex.getMessage(), ex);
        }
        return loadExtension(extension, loader, file.toString());
    }

    private static <C> ResolvedEventHandler<C> resolve(EventExtension.Handler definition,
                                                       MethodContract<C> contract, ClassLoader loader, String source) {
        var reference = definition.handler();
        var separator = reference.indexOf('#');
        // Needs exactly one '#' with text on both sides: "a.B#run" passes (separator 3), while
        // "#run" (0), "a.B" (-1), "a#b#c" (two) and "a.B#" (last char) all fail.
        if (separator <= 0 || separator != reference.lastIndexOf('#') || separator == reference.length() - 1) {
            throw new IllegalArgumentException(source + ": Expected Class#method for " + definition.id());
        }
        MethodHandle handle;
        try {
            // initialize=false means resolving a handler does not run the class's static
            // initializer.
            var owner = Class.forName(reference.substring(0, separator), false, loader);
            // publicLookup can only see public members of accessible classes, and findStatic needs
            // the exact contract type, including the void return, with no conversions.
            handle = MethodHandles.publicLookup().findStatic(owner, reference.substring(separator + 1), contract.signature());
        } catch (ReflectiveOperationException | LinkageError | SecurityException ex) {
            throw new IllegalArgumentException(source + ": Cannot resolve " + definition.id()
                    + " handler " + reference + "; expected public static " + contract.signature(), ex);
        }
        // Unchecked exceptions from the handler pass through unchanged; checked ones are wrapped
        // with the callback id and reference so the failing handler can be identified.
        var callback = new MMDLibEventCallback<>(contract.event(), context -> {
            try {
                contract.invoker().invoke(handle, context);
            } catch (RuntimeException | Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new IllegalStateException("Event handler failed: " + definition.id()
                        + " (" + reference + ")", throwable);
            }
        });
        return new ResolvedEventHandler<>(definition, handle, callback);
    }

    /**
     * Returns an immutable snapshot, so later loads do not show up in a map already returned.
     */
    public Map<ResourceLocation, ResolvedEventHandler<?>> resolvedHandlers() {
        return Map.copyOf(this.resolved);
    }

    public ResolvedEventHandler<?> resolvedHandler(ResourceLocation id) {
        var handler = this.resolved.get(id);
        if (handler == null) {
            throw new IllegalArgumentException("Unknown method handler: " + id);
        }
        return handler;
    }

    /**
     * The context must be non-null (otherwise NullPointerException) and an instance of the key's
     * context type (otherwise ClassCastException) before any callback runs; the key is then passed
     * to invokeChecked along with the context.
     */
    public <C> void dispatch(ResourceLocation id, MaterialEvent<C> event, C context) {
        if (!event.equals(this.events.get(event.name()))) {
            throw new IllegalArgumentException("Unknown event key: " + event.name());
        }
        event.contextType().cast(Objects.requireNonNull(context));
        var callback = this.callbacks.get(id);
        if (callback == null) {
            throw new IllegalArgumentException("Unknown callback: " + id);
        }
        callback.invokeChecked(event, context);
    }

    public Map<ResourceLocation, MMDLibEventCallback<?>> callbacks() {
        return Map.copyOf(this.callbacks);
    }

    /**
     * Checks a material's event-name to callback-id bindings and throws on the first entry whose
     * event is unknown, whose callback is missing or whose callback belongs to another event; an
     * empty map passes.
     */
    public void validate(Map<String, ResourceLocation> bindings) {
        bindings.forEach((event, id) -> {
            var key = this.events.get(event);
            if (key == null) {
                throw new IllegalArgumentException("Unknown material event: " + event);
            }
            var callback = this.callbacks.get(id);
            if (callback == null) {
                throw new IllegalArgumentException("Unknown callback: " + id);
            }
            if (!key.equals(callback.event())) {
                throw new IllegalArgumentException("Callback " + id + " does not handle " + event);
            }
        });
    }

    /**
     * Does the same key and context checks as dispatch by id, then resolves the callback id
     * through the material's own bindings.
     */
    public <C> void dispatch(MMDMaterial material, MaterialEvent<C> event, C context) {
        if (!event.equals(this.events.get(event.name()))) {
            throw new IllegalArgumentException("Unknown event key: " + event.name());
        }
        event.contextType().cast(Objects.requireNonNull(context));
        var id = material.events().get(event.name());
        // A material with no binding for this event is skipped silently, but a binding to an id
        // that has no callback throws.
        if (id == null) {
            return;
        }
        var callback = this.callbacks.get(id);
        if (callback == null) {
            throw new IllegalArgumentException("Unknown callback: " + id);
        }
        callback.invokeChecked(event, context);
    }

    /**
     * Registers a bus listener for the event and dispatches each material at most once per posted event.
     */
    public <E extends Event> AutoCloseable listen(IEventBus bus, MaterialEvent<E> event,
                                                  Function<? super E, ? extends Iterable<MMDMaterial>> materials) {
        // E extends Event, so only keys whose context type is a bus event class can be listened
        // to.
        if (!event.equals(this.events.get(event.name()))) {
            throw new IllegalArgumentException("Unknown event key");
        }
        // A fresh HashSet for each posted event removes duplicates by equals: for materials [iron,
        // gold, iron], iron and then gold each run once, in first-seen order.
        Consumer<E> listener = context -> {
            var seen = new HashSet<MMDMaterial>();
            for (var material : materials.apply(context)) {
                if (seen.add(material)) {
                    dispatch(material, event, context);
                }
            }
        };
        // The listener is registered for the key's context class, and the returned AutoCloseable
        // removes this same listener instance from the bus.
        bus.addListener(event.contextType(), listener);
        return () -> bus.unregister(listener);
    }
}
