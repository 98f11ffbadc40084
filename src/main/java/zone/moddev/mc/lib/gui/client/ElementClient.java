package zone.moddev.mc.lib.gui.client;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import zone.moddev.mc.lib.gui.ElementType;
import zone.moddev.mc.lib.gui.model.Element;

/**
 * Builder that collects, for one ElementType, at most one renderer per render pass, each paired
 * with a clip mode, and at most one behaviour factory, then registers them into an
 * ElementRenderers and an ElementBehaviors registry. The four shortcut methods fix the pass and
 * clip and funnel into the general renderer method, which rejects a second renderer for the same
 * pass. register without arguments targets the global registries, and the registries apply their
 * own duplicate checks when the collected parts are handed over.
 */
public final class ElementClient<E extends Element> {
    private final ElementType<E> element;
    /**
     * Pairs the clip mode with the renderer chosen for one pass.
     */
    private record Drawing<E extends Element>(
            ElementRenderers.Clip clip, ElementRenderers.Renderer<E> renderer) { }
    /**
     * An EnumMap, so registerRenderers visits passes in enum declaration order.
     */
    private final Map<ElementRenderers.Pass, Drawing<E>> drawings = new EnumMap<>(ElementRenderers.Pass.class);
    private ElementBehaviors.Factory<E> behavior;

    private ElementClient(ElementType<E> element) {
        this.element = Objects.requireNonNull(element);
    }

    public static <E extends Element> ElementClient<E> of(ElementType<E> element) {
        return new ElementClient<>(element);
    }

    /** Draws in the background pass, clipped to the element. */
    public ElementClient<E> renderer(ElementRenderers.Renderer<E> renderer) {
        return renderer(ElementRenderers.Pass.BACKGROUND, ElementRenderers.Clip.ELEMENT, renderer);
    }

    /** Draws in the overlay pass, clipped to the element. */
    public ElementClient<E> overlay(ElementRenderers.Renderer<E> renderer) {
        return renderer(ElementRenderers.Pass.OVERLAY, ElementRenderers.Clip.ELEMENT, renderer);
    }

    /** Draws in the foreground pass, clipped to the viewport. */
    public ElementClient<E> foreground(ElementRenderers.Renderer<E> renderer) {
        return renderer(ElementRenderers.Pass.FOREGROUND, ElementRenderers.Clip.VIEWPORT, renderer);
    }

    /** Draws in the top pass, clipped to the viewport. */
    public ElementClient<E> top(ElementRenderers.Renderer<E> renderer) {
        return renderer(ElementRenderers.Pass.TOP, ElementRenderers.Clip.VIEWPORT, renderer);
    }

    /**
     * A second renderer for a pass throws even through a different entry point, for example
     * renderer followed by renderer(BACKGROUND, ...).
     */
    public ElementClient<E> renderer(ElementRenderers.Pass pass, ElementRenderers.Clip clip,
                                     ElementRenderers.Renderer<E> renderer) {
        Objects.requireNonNull(pass);
        var drawing = new Drawing<E>(Objects.requireNonNull(clip), Objects.requireNonNull(renderer));
        if (drawings.putIfAbsent(pass, drawing) != null)
            throw new IllegalArgumentException("Duplicate " + pass + " renderer for " + element.type().getName());
        return this;
    }

    public ElementClient<E> behavior(ElementBehaviors.Factory<E> factory) {
        Objects.requireNonNull(factory);
        // Only one behaviour factory is kept; a second call throws instead of replacing it.
        if (behavior != null)
            throw new IllegalArgumentException("Duplicate behavior for " + element.type().getName());
        behavior = factory;
        return this;
    }

    public void register() {
        register(ElementRenderers.GLOBAL, ElementBehaviors.GLOBAL);
    }

    public void register(ElementRenderers renderers, ElementBehaviors behaviors) {
        // Renderers go first, so if the renderer registry throws, the behaviour is never
        // registered.
        registerRenderers(renderers);
        registerBehaviors(behaviors);
    }

    public void registerRenderers(ElementRenderers registry) {
        Objects.requireNonNull(registry);
        drawings.forEach((pass, drawing) -> registry.register(pass, element.type(), drawing.clip(), drawing.renderer()));
    }

    public void registerBehaviors(ElementBehaviors registry) {
        Objects.requireNonNull(registry);
        // Without a behaviour nothing is registered, and ElementBehaviors.create then falls back
        // to a supertype's factory or the default behaviour.
        if (behavior != null) registry.register(element.type(), behavior);
    }
}
