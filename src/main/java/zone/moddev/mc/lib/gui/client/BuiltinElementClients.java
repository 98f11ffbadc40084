/*
 * Builds the table of built-in element clients and hands it to the renderer and behavior
 * registries. Each entry pairs one element type from BuiltinElements with the renderers it draws
 * with and, where the element reacts to input, a factory for its behavior. Every call to either
 * register method builds a new list, so each registry gets its own client objects, visited in the
 * order written here. Several entries register a renderer that draws nothing, and NAVIGABLE
 * registers only a behavior.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.load.BuiltinElements;

/**
 * The built-in element clients, in declaration order.
 */
final class BuiltinElementClients {
    private BuiltinElementClients() {
    }

    /**
     * Passes every client to the registry in list order, so when two clients register for the same
     * pass, the one listed first is registered first.
     */
    static void registerRenderers(final ElementRenderers registry) {
        declarations().forEach(client -> client.registerRenderers(registry));
    }

    /**
     * Builds its own list rather than sharing one with registerRenderers, so the behavior registry
     * never shares client objects with the renderer registry.
     */
    static void registerBehaviors(final ElementBehaviors registry) {
        declarations().forEach(client -> client.registerBehaviors(registry));
    }

    /**
     * List.of gives an immutable list that rejects null entries. The filter text and filter custom
     * entries draw nothing themselves; they ask the access for the element's
     * FilterControlPresentation and render only when one is present. PROGRESS draws through its
     * sprite element and adds an overlay badge. INVENTORY adds an element-clipped overlay pass
     * that outlines the selected slot. RECIPE_SELECTOR and SIDE_CONFIG add a viewport-clipped top
     * or overlay pass next to their main renderer.
     */
    private static List<ElementClient<?>> declarations() {
        // One SlotRenderer per list, shared by every SLOT draw that goes through this list's
        // renderer lambda.
        final var slots = new SlotRenderer();
        return List.of(
                ElementClient.of(BuiltinElements.FILTER_BOX).renderer((element, c) -> {
                }),
                ElementClient.of(BuiltinElements.FILTER_TOGGLE).renderer(FilterToggleBehavior::render).behavior(FilterToggleBehavior::new),
                ElementClient.of(BuiltinElements.FILTER_NUMBER).renderer(FilterNumberBehavior::render).behavior(FilterNumberBehavior::new),
                ElementClient.of(BuiltinElements.FILTER_SAMPLES).renderer(FilterSamplesBehavior::render).behavior(FilterSamplesBehavior::new),
                ElementClient.of(BuiltinElements.FILTER_TEXT)
                        .renderer((element, c) -> c.access().capability(element, FilterControlPresentation.class).ifPresent(view -> view.render(c)))
                        .behavior(FilterTextBehavior::new),
                ElementClient.of(BuiltinElements.FILTER_CUSTOM)
                        .renderer((element, c) -> c.access().capability(element, FilterControlPresentation.class).ifPresent(view -> view.render(c)))
                        .behavior(FilterCustomBehavior::new),
                ElementClient.of(BuiltinElements.SPRITE).renderer(SpriteRenderer::draw),
                ElementClient.of(BuiltinElements.PROGRESS).renderer((element, c) -> SpriteRenderer.draw(element.spriteElement(), c))
                        .overlay(ProgressBehavior::badge)
                        .behavior(ProgressBehavior::new),
                ElementClient.of(BuiltinElements.COLOURED_GROUP).renderer((element, c) -> {
                }).behavior(ColouredGroupBehavior::new),
                ElementClient.of(BuiltinElements.BOX).renderer((element, c) -> {
                }),
                ElementClient.of(BuiltinElements.SPACER).renderer((element, c) -> {
                }),
                ElementClient.of(BuiltinElements.INVENTORY_CONTROLS).renderer((element, c) -> {
                }),
                ElementClient.of(BuiltinElements.PLAYER_SLOTS).renderer((element, c) -> {
                }),
                ElementClient.of(BuiltinElements.INVENTORY).renderer((element, c) -> {
                }).renderer(ElementRenderers.Pass.OVERLAY, ElementRenderers.Clip.ELEMENT, (element, c) -> element.selectedSlot(c.value())
                        .ifPresent(slot -> {
                            // A selected slot that is hidden gets no outline, even though the
                            // inventory itself is drawn.
                            if (!c.access().visible(slot)) {
                                return;
                            }
                            // The outline uses the slot's own bounds from the access, not the
                            // inventory's bounds in c, and stays clipped to the inventory element
                            // because this pass uses Clip.ELEMENT.
                            final Rect bounds = c.access().bounds(slot);
                            c.graphics().renderOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), element.selectionColor());
                        })),
                ElementClient.of(BuiltinElements.CONTAINER_INVENTORY).renderer(ContainerCellRenderer::inventory),
                ElementClient.of(BuiltinElements.CONTAINER_SLOT).renderer(ContainerCellRenderer::slot),
                ElementClient.of(BuiltinElements.GROUP).renderer(ContainerElementRenderer::group).behavior(GroupBehavior::new),
                ElementClient.of(BuiltinElements.RADIO_GROUP).renderer(ContainerElementRenderer::radioGroup).behavior(RadioGroupBehavior::new),
                ElementClient.of(BuiltinElements.VIEW).renderer(ContainerElementRenderer::view),
                ElementClient.of(BuiltinElements.CONTEXT).renderer(ContainerElementRenderer::context).behavior(ContextBehavior::new),
                ElementClient.of(BuiltinElements.SIDE_TAB).renderer(ContainerElementRenderer::sideTab),
                ElementClient
                        .of(BuiltinElements.UPGRADES_DRAWER)
                        .renderer(ElementRenderers.Pass.BACKGROUND, ElementRenderers.Clip.VIEWPORT, UpgradesDrawer::render),
                ElementClient.of(BuiltinElements.BUTTON_CONTROL).renderer(ButtonRenderer::draw).behavior(ButtonBehavior::new),
                ElementClient.of(BuiltinElements.WORKING_AREA_BUTTON).renderer(WorkingAreaButtonBehavior::render).behavior(WorkingAreaButtonBehavior::new),
                ElementClient.of(BuiltinElements.LABEL).renderer(TextControlRenderer::label),
                ElementClient.of(BuiltinElements.ENTITY_PORTRAIT).renderer(EntityPortraitBehavior::render).behavior(EntityPortraitBehavior::new),
                ElementClient
                        .of(BuiltinElements.RECIPE_SELECTOR)
                        .renderer(RecipeSelectorBehavior::render)
                        .renderer(ElementRenderers.Pass.TOP, ElementRenderers.Clip.VIEWPORT, RecipeSelectorBehavior::renderChooser)
                        .behavior(RecipeSelectorBehavior::new),
                ElementClient.of(BuiltinElements.CHECKBOX).renderer(TextControlRenderer::checkbox),
                ElementClient.of(BuiltinElements.RADIO).renderer(TextControlRenderer::radio).behavior(RadioBehavior::new),
                ElementClient.of(BuiltinElements.SLOT).renderer((element, c) -> slots
                                .draw(c.graphics(), c.bounds(), element, c.access().contents(element), c.access().hint(element), c.groupColour()))
                        .behavior(SlotBehavior::new),
                ElementClient.of(BuiltinElements.GAUGE).renderer((element, c) -> GaugeRenderer.draw(
                        c.graphics(),
                        c.bounds(),
                        element.orientation(),
                        element.fill(c.value()),
                        c.ratio(),
                        c.groupColour())),
                ElementClient.of(BuiltinElements.FLUID_TANK).renderer(GaugeRenderer::tank).foreground(FluidTankBehavior::drawDrain).behavior(FluidTankBehavior::new),
                ElementClient.of(BuiltinElements.ENERGY_GAUGE).renderer((element, c) -> EnergyGaugeRenderer.draw(
                        c.graphics(),
                        c.bounds(),
                        element,
                        c.ratio(),
                        c.groupColour())),
                ElementClient.of(BuiltinElements.METER).renderer(MeterRenderer::draw),
                ElementClient
                        .of(BuiltinElements.SIDE_CONFIG)
                        .renderer(SideConfigRenderer::draw)
                        .renderer(ElementRenderers.Pass.OVERLAY, ElementRenderers.Clip.VIEWPORT, SideConfigRenderer::highlight)
                        .behavior(SideConfigBehavior::new),
                ElementClient.of(BuiltinElements.POPOUT).renderer(PopoutRenderer::tab).foreground(PopoutRenderer::body).top(PopoutRenderer::tab),
                ElementClient.of(BuiltinElements.CUSTOM).renderer(WidgetRenderers.GLOBAL.elementRenderer()).behavior(CustomWidgetBehavior::new),
                ElementClient.of(BuiltinElements.NAVIGABLE).behavior(NavigableBehavior::new));
    }
}
