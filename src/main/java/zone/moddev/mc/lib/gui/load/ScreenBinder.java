/*
 * Turns the value references of a validated screen into handles that read from a block entity.
 * bind validates the screen, loads the block-entity class named by the screen and checks that it
 * is a BlockEntity. It then resolves each element's value and max references. Provided references
 * become a registered reader function wrapped around Function.apply. Instance, indexed and static
 * references become a public reflective Method whose return type must map to one of the element's
 * allowed value types. Every result is adapted to the type (Object)Object, and every failure is
 * raised as a ScreenException carrying the screen source and, where known, the element's line.
 */
package zone.moddev.mc.lib.gui.load;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.entity.BlockEntity;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.model.ValueRef;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.value.ScreenValueProviders;
import zone.moddev.mc.lib.gui.value.ValueType;
import zone.moddev.mc.lib.gui.value.ValueTypeRegistry;

/** Binds semantic screen value references to a compatible block entity. */
public final class ScreenBinder {
    /**
     * Loaded by name through this class's own loader in bind, so the subtype check compares the
     * screen's class against the BlockEntity that the binder's loader sees.
     */
    private static final String BLOCK_ENTITY = "net.minecraft.world.level.block.entity.BlockEntity";
    /**
     * Handle for Function.apply(Object)Object. provided binds a reader function as its receiver,
     * giving the same (Object)Object shape as the reflective getters.
     */
    private static final MethodHandle APPLY;

    static {
        try {
            APPLY = MethodHandles.publicLookup().findVirtual(
                    Function.class, "apply", MethodType.methodType(Object.class, Object.class));
        } catch (ReflectiveOperationException ex) {
            // A failed lookup makes class initialisation fail, instead of leaving APPLY unset.
            throw new ExceptionInInitializerError(ex);
        }
    }

    private ScreenBinder() {
    }

    /**
     * values and maxima are identity maps keyed by Element, so lookups need the exact instances
     * from screen.elements(). Elements without a value or max reference have no entry.
     */
    public record Bound(Screen screen, Class<?> blockEntityClass,
                        Map<Element, BoundValue> values, Map<Element, BoundValue> maxima) {
    }

    /**
     * The shorter overloads fill in the GLOBAL widget types, value-type registry and provider
     * registry in turn.
     */
    public static Bound bind(Screen screen, ClassLoader loader) {
        return bind(screen, loader, WidgetTypes.GLOBAL);
    }

    public static Bound bind(Screen screen, ClassLoader loader, WidgetTypes widgets) {
        return bind(screen, loader, widgets, ValueTypeRegistry.GLOBAL);
    }

    public static Bound bind(Screen screen, ClassLoader loader, WidgetTypes widgets,
                             ValueTypeRegistry types) {
        return bind(screen, loader, widgets, types, ScreenValueProviders.GLOBAL);
    }

    public static Bound bind(Screen screen, ClassLoader loader, WidgetTypes widgets,
                             ValueTypeRegistry types, ScreenValueProviders providers) {
        // Structural validation runs first, so model errors are reported before any class is
        // loaded.
        ScreenValidation.check(screen, widgets);
        String source = screen.source();
        Class<?> owner = load(screen.blockEntity(), loader, source, 0, "block-entity class");
        Class<?> base = load(BLOCK_ENTITY, ScreenBinder.class.getClassLoader(), source, 0, "BlockEntity");
        if (!base.isAssignableFrom(owner)) {
            throw new ScreenException(source, 0, screen.blockEntity() + " is not a BlockEntity");
        }
        IdentityHashMap<Element, BoundValue> values = new IdentityHashMap<>();
        IdentityHashMap<Element, BoundValue> maxima = new IdentityHashMap<>();
        for (Element element : screen.elements()) {
            Common c = element.common();
            String elementSource = screen.source(c);
            // Only hosts implementing ScreenHost may carry resource-bound elements; this is
            // checked before the element's references are resolved.
            if (element.resourceBinding().isPresent() && !ScreenHost.class.isAssignableFrom(owner)) {
                throw new ScreenException(elementSource, c.line(), "Resource-bound elements require a ScreenHost");
            }
            try {
                element.validateHostType(owner);
            } catch (IllegalArgumentException failure) {
                throw new ScreenException(elementSource, c.line(), failure.getMessage());
            }
            if (c.value().isPresent()) {
                // Allowed kinds for a value depend on the widget types, while those for max come
                // from the element alone.
                values.put(element, resolve(c.value().get(), owner, loader, elementSource, c.line(),
                        element.valueKinds(widgets), types, providers));
            }
            if (c.max().isPresent()) {
                maxima.put(element, resolve(c.max().get(), owner, loader, elementSource, c.line(),
                        element.maximumKinds(), types, providers));
            }
        }
        return new Bound(screen, owner, values, maxima);
    }

    private static BoundValue resolve(ValueRef ref, Class<?> owner, ClassLoader loader,
                                      String source, int line, Set<ValueType<?>> allowed,
                                      ValueTypeRegistry types, ScreenValueProviders providers) {
        // Provided references return here, so the Provided case in the switch below only keeps the
        // switch exhaustive.
        if (ref instanceof ValueRef.Provided provided) {
            return provided(provided, source, line, allowed, providers);
        }
        Method method = switch (ref) {
            case ValueRef.Provided unreachable -> throw new IllegalStateException();
            case ValueRef.Instance instance -> instanceMethod(owner, instance, source, line);
            case ValueRef.Indexed indexed -> indexedMethod(owner, indexed, source, line);
            case ValueRef.Static fixed -> staticMethod(owner, fixed, loader, source, line);
        };
        ValueType<?> kind;
        try {
            // A return type with no registered binding becomes null and is rejected below. An
            // IllegalArgumentException from the registry is re-raised with this element's source
            // and line.
            kind = types.binding(method.getReturnType()).orElse(null);
        } catch (IllegalArgumentException failure) {
            throw new ScreenException(source, line, failure.getMessage(), failure);
        }
        if (kind == null || !allowed.contains(kind)) {
            throw new ScreenException(source, line, ref.text() + " returns "
                    + method.getReturnType().getName() + "; this element needs " + describe(allowed));
        }
        try {
            // publicLookup only grants access to public members, so a method that reflection found
            // may still fail here with "is not accessible".
            MethodHandle handle = MethodHandles.publicLookup().unreflect(method);
            if (ref instanceof ValueRef.Indexed indexed) {
                // Position 1 is the int parameter after the receiver, so for an indexed reference
                // with index 3, getSlot(int) becomes a one-argument handle that calls getSlot(3).
                handle = MethodHandles.insertArguments(handle, 1, indexed.index());
            }
            // asType widens the receiver or static parameter to Object and boxes a primitive
            // return, so a getter of type (Machine)int ends up as (Object)Object returning an
            // Integer.
            return new BoundValue(ref, kind, handle.asType(MethodType.methodType(Object.class, Object.class)));
        } catch (IllegalAccessException ex) {
            throw new ScreenException(source, line, ref.text() + " is not accessible", ex);
        }
    }

    /**
     * Looks up the provider by id, requires that its declared kind is one the element allows, and
     * wraps its reader so that calling the handle applies the reader to the block entity.
     */
    private static BoundValue provided(ValueRef.Provided ref, String source, int line,
                                       Set<ValueType<?>> allowed, ScreenValueProviders providers) {
        ScreenValueProviders.Provider provider = providers.get(ref.id()).orElseThrow(() ->
                new ScreenException(source, line, "No screen value provider " + ref.id()
                        + "; register it with ScreenValueProviders or a script"));
        if (!allowed.contains(provider.kind())) {
            throw new ScreenException(source, line, ref.text() + " provides " + provider.kind().id()
                    + "; this element needs " + describe(allowed));
        }
        Function<BlockEntity, ?> reader = provider.reader();
        return new BoundValue(ref, provider.kind(), APPLY.bindTo(reader));
    }

    /**
     * getMethod only sees public methods, including inherited ones. Static results are refused
     * because the handle is invoked with the block entity as its receiver.
     */
    private static Method instanceMethod(Class<?> owner, ValueRef.Instance ref,
                                         String source, int line) {
        try {
            Method method = owner.getMethod(ref.method());
            if (Modifier.isStatic(method.getModifiers())) {
                throw new ScreenException(source, line, ref.text()
                        + " is static; use Class#method for static getters");
            }
            return method;
        } catch (NoSuchMethodException ex) {
            throw new ScreenException(source, line, "No public no-argument method " + ref.method()
                    + "() on " + owner.getName(), ex);
        }
    }

    /**
     * Requires a public instance method taking exactly one int. The index itself is fixed later,
     * in resolve.
     */
    private static Method indexedMethod(Class<?> owner, ValueRef.Indexed ref,
                                        String source, int line) {
        try {
            Method method = owner.getMethod(ref.method(), int.class);
            if (Modifier.isStatic(method.getModifiers())) {
                throw new ScreenException(source, line, ref.text() + " must be an instance getter");
            }
            return method;
        } catch (NoSuchMethodException ex) {
            throw new ScreenException(source, line, "No public indexed getter " + ref.method()
                    + "(int) on " + owner.getName(), ex);
        }
    }

    /**
     * Searches the public methods of the class named in the reference, loaded with the screen's
     * loader. It keeps static ones with the reference's name and a single parameter that accepts
     * the block-entity class or one of its supertypes. Exactly one must match: overloads taking
     * BlockEntity and taking the concrete machine class would both accept that machine and are
     * reported as ambiguous.
     */
    private static Method staticMethod(Class<?> owner, ValueRef.Static ref, ClassLoader loader,
                                       String source, int line) {
        Class<?> holder = load(ref.owner(), loader, source, line, "class");
        ArrayList<Method> matches = new ArrayList<>();
        for (Method method : holder.getMethods()) {
            if (method.getName().equals(ref.method())
                    && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(owner)) {
                matches.add(method);
            }
        }
        if (matches.isEmpty()) {
            throw new ScreenException(source, line, "No public static method " + ref.method()
                    + "(" + owner.getSimpleName() + ") on " + holder.getName());
        }
        if (matches.size() > 1) {
            throw new ScreenException(source, line, ref.text()
                    + " is ambiguous: several overloads accept " + owner.getName());
        }
        return matches.getFirst();
    }

    /**
     * initialize is false, so static initialisers do not run here. LinkageError also covers
     * classes that are found but cannot be linked.
     */
    private static Class<?> load(String name, ClassLoader loader, String source, int line, String what) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError ex) {
            throw new ScreenException(source, line, "Cannot find " + what + " " + name, ex);
        }
    }

    /**
     * Sorting by id keeps the message the same whatever the set's iteration order. An empty set
     * means the element accepts no binding at all, so any reference on it fails.
     */
    private static String describe(Set<ValueType<?>> kinds) {
        if (kinds.isEmpty()) {
            return "no value binding";
        }
        return kinds.stream().sorted(Comparator.comparing(ValueType::id))
                .map(ValueType::description).collect(Collectors.joining(" or "));
    }
}
