package zone.moddev.mc.lib.gui.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.model.elements.CustomElement;

/**
 * Client renderer table for custom element identifiers, frozen after load completion.
 */
public final class WidgetRenderers {
    /**
     * Singleton used by the default mod-event subscriber.
     */
    public static final WidgetRenderers GLOBAL = new WidgetRenderers();

    /**
     * One factory per widget type. Reads and writes go through synchronized methods on this
     * instance.
     */
    private final Map<ResourceLocation, WidgetFactory> renderers = new HashMap<>();
    private boolean frozen;

    /**
     * Registers a stateless renderer before client load completion.
     *
     * @param type     widget type
     * @param renderer renderer implementation
     */
    public synchronized void register(ResourceLocation type, WidgetRenderer renderer) {
        Objects.requireNonNull(renderer, "renderer");
        // Wraps a stateless renderer as a factory that ignores its access. Each element gets its
        // own instance that only delegates render. All other behaviour uses the interface
        // defaults.
        registerInteractive(type, access -> new WidgetInstance() {
            @Override
            public void render(WidgetRenderer.Context context) {
                renderer.render(context);
            }
        });
    }

    /**
     * Registers an element-local renderer and behavior factory.
     *
     * @param type     widget type
     * @param renderer renderer factory
     */
    public synchronized void registerInteractive(ResourceLocation type,
                                                  WidgetFactory renderer) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(renderer, "renderer");
        if (frozen)
            throw new IllegalStateException(
                    "Widget renderers are frozen; register during client setup");
        // The first registration wins. A second one for the same type throws instead of replacing
        // it.
        if (renderers.putIfAbsent(type, renderer) != null)
            throw new IllegalArgumentException("Duplicate widget renderer: " + type);
    }

    /**
     * Returns a registered renderer.
     *
     * @param type widget type
     * @return renderer
     */
    public synchronized WidgetFactory require(ResourceLocation type) {
        WidgetFactory renderer = renderers.get(type);
        if (renderer == null)
            throw new IllegalArgumentException("Missing widget renderer: " + type);
        return renderer;
    }

    /**
     * Creates the screen element renderer for installed custom elements.
     */
    public ElementRenderers.Renderer<CustomElement> elementRenderer() {
        return new ElementRenderers.Renderer<>() {
            @Override
            public void validate(CustomElement element) {
                // Fails at validation time for element types that have no registered renderer.
                require(element.type());
            }

            @Override
            public void render(CustomElement element, ElementRenderers.Context context) {
                // Draws through the WidgetRenderer capability of the element's installed instance,
                // and throws if there is none.
                context.access().capability(element, WidgetRenderer.class)
                        .orElseThrow()
                        .render(new WidgetRenderer.Context(
                                context.graphics(), element, context.bounds(),
                                context.value(), context.maximum(), context.mouseX(),
                                context.mouseY(), context.partialTick()));
            }
        };
    }

    /**
     * Freezes the renderer table against registered widget types.
     *
     * @param types installed widget types
     */
    public synchronized void freeze(WidgetTypes types) {
        // Every registered type is checked against the installed widget types first. If that check
        // throws, the table stays unfrozen.
        renderers.keySet().forEach(types::require);
        frozen = true;
    }

    /**
     * Freezes renderer registrations after client setup.
     */
    @EventBusSubscriber(modid = "mmdlib",
            bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void complete(FMLLoadCompleteEvent event) {
            // The freeze runs as enqueued main-thread work after load completion, so registrations
            // made during client setup come first.
            event.enqueueWork(() -> GLOBAL.freeze(WidgetTypes.GLOBAL));
        }
    }
}
