/*
 * Keeps renderers for each draw pass, registered against element classes, and looks them up by an
 * element's runtime class, caching the result. Lookup takes an exact registration first; failing
 * that, it takes the single most specific registered supertype, and it fails when two unrelated
 * supertypes tie. validate() checks a whole screen up front. render() sets up scissor and pose
 * around the chosen renderer and restores them afterwards. A client load-complete hook validates
 * every registered screen against GLOBAL.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;

import zone.moddev.mc.lib.gui.Screens;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.load.ScreenException;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.machine.inventory.TankPlan;

/**
 * Type-keyed registry for Screen-owned renderers. An exact registration wins; otherwise the
 * most specific registered supertype is used.
 */
public final class ElementRenderers {
    /**
     * Built during class initialisation with the built-in renderers already registered.
     */
    public static final ElementRenderers GLOBAL = builtins();

    /** Draw order is explicit; background-only renderers cannot infer overlay behaviour. */
    public enum Pass { BACKGROUND, OVERLAY, FOREGROUND, TOP }

    /** Clip to the element itself, or to the render access viewport. */
    public enum Clip { ELEMENT, VIEWPORT }

    /**
     * The type-erased form of a Renderer. Both lambdas cast the element to the registered class
     * before calling it.
     */
    private record Entry(
            Consumer<Context> renderer,
            Consumer<Element> validator,
            Clip clip
    ) {}
    private final Map<Pass, Map<Class<? extends Element>, Entry>> entries =
            new EnumMap<>(Pass.class);
    /**
     * A lookup cache for each pass. It also stores misses as Optional.empty(), and any register or
     * replace for that pass clears it.
     */
    private final Map<Pass, Map<Class<? extends Element>, Optional<Entry>>> resolved =
            new EnumMap<>(Pass.class);

    public ElementRenderers() {
        for (Pass pass : Pass.values()) {
            entries.put(pass, new HashMap<>());
            resolved.put(pass, new HashMap<>());
        }
    }

    public static ElementRenderers builtins() {
        ElementRenderers registry = new ElementRenderers();
        BuiltinElementClients.registerRenderers(registry);
        return registry;
    }

    @FunctionalInterface
    public interface Renderer<E extends Element> {
        void render(E element, Context context);
        default void validate(E element) {}
    }

    public record Context(
            GuiGraphics graphics,
            Element element,
            Rect bounds,
            Object value,
            Object maximum,
            int mouseX,
            int mouseY,
            float partialTick,
            double elapsedTicks,
            ElementRenderAccess access
    ) {
        /**
         * Without an elapsed-tick value, the partial tick is reused. Contexts built this way carry
         * no access services.
         */
        public Context(GuiGraphics graphics, Element element, Rect bounds, Object value,
                Object maximum, int mouseX, int mouseY, float partialTick) {
            this(graphics, element, bounds, value, maximum, mouseX, mouseY, partialTick,
                    partialTick, null);
        }
        public Context(GuiGraphics graphics, Element element, Rect bounds, Object value,
                Object maximum, int mouseX, int mouseY, float partialTick, double elapsedTicks) {
            this(graphics, element, bounds, value, maximum, mouseX, mouseY, partialTick,
                    elapsedTicks, null);
        }
        public boolean hovered() { return bounds.contains(mouseX, mouseY); }
        public double ratio() { return element.fillRatio(value, maximum); }
        /**
         * Returns empty or TankPlan.NONE when there is no access, whereas access() throws in that
         * case.
         */
        public Optional<Integer> groupColour() {
            return access == null ? Optional.empty() : access.groupColour(element);
        }
        public TankPlan tankPlan(int tank) {
            return access == null ? TankPlan.NONE : access.tankPlan(tank);
        }
        public ElementRenderAccess access() {
            return Objects.requireNonNull(
                    access,
                    "This render context has no presentation services"
            );
        }
    }

    public <E extends Element> void register(Class<E> type, Renderer<E> renderer) {
        register(Pass.BACKGROUND, type, Clip.ELEMENT, renderer);
    }
    public <E extends Element> void registerOverlay(Class<E> type, Renderer<E> renderer) {
        register(Pass.OVERLAY, type, Clip.ELEMENT, renderer);
    }
    public <E extends Element> void registerForeground(Class<E> type, Renderer<E> renderer) {
        // Foreground renderers clip to the viewport, so their contexts need access services.
        register(Pass.FOREGROUND, type, Clip.VIEWPORT, renderer);
    }
    public <E extends Element> void registerTop(Class<E> type, Renderer<E> renderer) {
        register(Pass.TOP, type, Clip.ELEMENT, renderer);
    }

    /**
     * Registration and lookup synchronize on the registry, so both maps are updated under one
     * lock.
     */
    public synchronized <E extends Element> void register(
            Pass pass, Class<E> type, Clip clip, Renderer<E> renderer) {
        Entry entry = entry(type, clip, renderer);
        // A duplicate throws and leaves the existing registration in place.
        if (entries.get(pass).putIfAbsent(type, entry) != null) {
            throw new IllegalArgumentException("Duplicate element renderer for " + pass + ": " + type.getName());
        }
        resolved.get(pass).clear();
    }

    /** Replaces an already registered background renderer for the exact type. */
    public <E extends Element> void replace(Class<E> type, Renderer<E> renderer) {
        replace(Pass.BACKGROUND, type, Clip.ELEMENT, renderer);
    }

    public synchronized <E extends Element> void replace(
            Pass pass, Class<E> type, Clip clip, Renderer<E> renderer) {
        Entry entry = entry(type, clip, renderer);
        // Only exact-type registrations can be replaced; a registration for a supertype does not
        // count.
        if (!entries.get(pass).containsKey(type)) {
            throw new IllegalArgumentException("No renderer registered for " + type.getName());
        }
        entries.get(pass).put(type, entry);
        resolved.get(pass).clear();
    }

    private static <E extends Element> Entry entry(
            Class<E> type, Clip clip, Renderer<E> renderer) {
        Objects.requireNonNull(type);
        Objects.requireNonNull(clip);
        Objects.requireNonNull(renderer);
        return new Entry(
                context -> renderer.render(type.cast(context.element()), context),
                element -> renderer.validate(type.cast(element)), clip);
    }

    /** Resolve the most-derived compatible registration at runtime; ambiguity is a hard defect. */
    private synchronized Optional<Entry> resolve(Pass pass, Class<? extends Element> type) {
        Map<Class<? extends Element>, Optional<Entry>> cache = resolved.get(pass);
        if (cache.containsKey(type)) return cache.get(type);
        Map<Class<? extends Element>, Entry> registrations = entries.get(pass);
        Entry exact = registrations.get(type);
        if (exact != null) {
            Optional<Entry> result = Optional.of(exact);
            cache.put(type, result);
            return result;
        }
        // Every registered supertype of the runtime class, interfaces included.
        List<Class<? extends Element>> candidates = registrations.keySet().stream()
                .filter(key -> key.isAssignableFrom(type))
                .toList();
        // Keeps only candidates that are not supertypes of another candidate. For example, with
        // registrations for Element and A, a class B extending A has both as candidates. Element
        // is dropped because A is assignable to it, which leaves A.
        List<Class<? extends Element>> specific = candidates.stream()
                .filter(key -> candidates.stream()
                        .noneMatch(other -> key != other && key.isAssignableFrom(other)))
                .toList();
        // Two unrelated interfaces, both implemented by the class, leave two specific candidates.
        // This failure is not cached, so it repeats on every lookup.
        if (specific.size() > 1) {
            throw new IllegalArgumentException(
                    "Ambiguous element renderers for " + pass + " " + type.getName() + ": "
                    + specific.stream().map(Class::getName).sorted().toList()
                    + "; register its exact class"
            );
        }
        Optional<Entry> result = specific.isEmpty()
                ? Optional.empty()
                : Optional.of(registrations.get(specific.getFirst()));
        cache.put(type, result);
        return result;
    }
    /**
     * Shorthand for the background pass. Throws IllegalArgumentException when nothing resolves.
     */
    public Consumer<Context> require(Class<? extends Element> type) {
        return require(Pass.BACKGROUND, type);
    }

    public Consumer<Context> require(Pass pass, Class<? extends Element> type) {
        return resolve(pass, type)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Missing element renderer for " + pass + ": " + type.getName()
                ))
                .renderer();
    }

    /** Startup/construction validation, annotated with the owning layout source location. */
    public void validate(Screen screen) {
        // Failures are reported against the layout source of each element's common data.
        validate(screen.elements(), element -> screen.source(element.common()));
    }

    public void validate(Iterable<? extends Element> elements,
                         Function<Element, String> source) {
        for (Element element : elements) {
            try {
                // Every element needs a background renderer; renderers for the other passes are
                // optional.
                require(element.getClass());
                // Runs the validator of each pass that resolves for the element.
                for (Pass pass : Pass.values()) {
                    resolve(pass, element.getClass()).ifPresent(entry ->
                            entry.validator().accept(element));
                }
            } catch (IllegalArgumentException failure) {
                // Missing renderers, ambiguous renderers and validator failures all become a
                // ScreenException carrying the element's source and line.
                throw new ScreenException(
                        source.apply(element),
                        element.common().line(),
                        failure.getMessage(),
                        failure
                );
            }
        }
    }

    public void render(Context context) { render(Pass.BACKGROUND, context); }
    public void renderOverlay(Context context) { render(Pass.OVERLAY, context); }

    public void render(Pass pass, Context context) {
        Optional<Entry> entry = resolve(pass, context.element().getClass());
        if (entry.isEmpty()) {
            // A missing background renderer throws through require. A missing renderer for any
            // other pass simply draws nothing.
            if (pass == Pass.BACKGROUND) require(context.element().getClass());
            return;
        }
        GuiGraphics graphics = context.graphics();
        // VIEWPORT clipping reads the viewport from access(), which throws if the context has no
        // access services.
        Rect clip = entry.get().clip() == Clip.ELEMENT
                ? context.bounds()
                : context.access().viewport();
        graphics.pose().pushPose();
        graphics.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
        try { entry.get().renderer().accept(context); }
        finally {
            // Restores colour, scissor and pose even if the renderer throws.
            graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            graphics.disableScissor();
            graphics.pose().popPose();
        }
    }


    /** Fail-fast registry exhaustiveness check after all client content is present. */
    @EventBusSubscriber(modid = "mmdlib", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void complete(FMLLoadCompleteEvent event) {
            // Queued through enqueueWork. It validates each registered screen against GLOBAL, and
            // a failure surfaces as a ScreenException.
            event.enqueueWork(() -> Screens.all().values().forEach(screen -> GLOBAL.validate(screen.screen())));
        }
    }
}
