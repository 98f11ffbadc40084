/*
 * Lays out one element subtree at a fixed width, then draws it, sends input to a behaviour for
 * each element and collects tooltips, all through a Host that supplies state, values and action
 * submission. The constructor measures the layout, works out visibility, validates renderers and
 * builds an ElementInput whose behaviours each get their own ElementAccess. Nearly every public
 * entry point calls refresh first, which measures again and requires the same element instances in
 * the same order. Until place sets an offset and a viewport, the viewport is empty, so no element
 * counts as visible. The first place call also tells the input layer that initialization is done.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.layout.ElementFragmentLayout;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.sync.ElementStateView;

/** Independent renderer, actions, navigation, and tooltip root for one static subtree. */
public final class ElementFragment {
    /**
     * Replaced on each refresh; the new element list must match the old one instance for instance
     * and in the same order.
     */
    private ElementFragmentLayout layout;
    private final Element root;
    private final int width;
    /**
     * Visibility taken from host state; an element with no entry, or a false entry, counts as
     * hidden.
     */
    private Map<Element, Boolean> shown;
    /**
     * Set while refresh runs, so a nested call to refresh returns at once and keeps using the
     * current layout.
     */
    private boolean refreshing;
    /**
     * Set by the first place call so that input.initialized runs only once.
     */
    private boolean initialized;

    /**
     * Every method except screenId has a default, so a host only overrides the callbacks it needs.
     */
    public interface Host {
        ResourceLocation screenId();
        default String source(Element element) { return screenId().toString(); }
        default Object value(Element element, boolean maximum) { return null; }
        default ElementStateView state() { return ElementStateView.DEFAULTS; }
        default void navigate(String context, String selection) {}
        default boolean visible(Element element) { return true; }
        /**
         * Lets the host change the clickable area relative to the drawn frame; the default clicks
         * on exactly the frame.
         */
        default Rect hitBounds(Element element, Rect frame) { return frame; }
        default boolean inputEnabled() { return true; }
        default boolean pending(Element element) { return false; }
        default <T> boolean submit(Element element, ElementAction<T> action, T argument) { return false; }
        default <T> Optional<T> service(Class<T> type) { return Optional.empty(); }
        default void hoverChanged(Element element, boolean entered) {}

        default ItemStack contents(zone.moddev.mc.lib.gui.model.elements.SlotElement slot) {
            return ItemStack.EMPTY;
        }

        default ItemStack hint(zone.moddev.mc.lib.gui.model.elements.SlotElement slot) {
            return ItemStack.EMPTY;
        }

        default zone.moddev.mc.lib.machine.inventory.SlotPlan reservation(
                zone.moddev.mc.lib.gui.model.elements.SlotElement slot) {
            return zone.moddev.mc.lib.machine.inventory.SlotPlan.NONE;
        }

        default List<Component> serverTooltip(Element element) {
            return List.of();
        }

        default ItemStack carried() {
            return ItemStack.EMPTY;
        }
    }

    private final Host host;
    private final ElementInput<Element, ElementBehavior> input;
    private Rect viewport = new Rect(0, 0, 0, 0);
    private int x;
    private int y;
    /**
     * Animation clock origin: render divides elapsed nanoseconds by 50,000,000, so one second
     * elapsed gives 20.0.
     */
    private final long started = System.nanoTime();
    /**
     * Render access shared by all renderers; it hands out copies of item stacks and tooltip
     * components rather than the host's own instances.
     */
    private final ElementRenderAccess presentation = new ElementRenderAccess() {
        @Override
        public net.minecraft.client.gui.Font font() {
            return net.minecraft.client.Minecraft.getInstance().font;
        }

        @Override
        public Rect viewport() {
            return viewport;
        }

        @Override
        public Rect bounds(Element element) {
            return ElementFragment.this.bounds(element);
        }

        @Override
        public boolean visible(Element element) {
            return ElementFragment.this.visible(element);
        }

        @Override
        public ElementStateView state() {
            return host.state();
        }

        @Override
        public Object value(Element element, boolean maximum) {
            return host.value(element, maximum);
        }

        @Override
        public ItemStack contents(SlotElement element) {
            return host.contents(element).copy();
        }

        @Override
        public ItemStack hint(SlotElement element) {
            return host.hint(element).copy();
        }

        @Override
        public List<Component> serverTooltip(Element element) {
            // Component.copy returns a mutable component, so each copy is cast back to Component
            // to produce a List<Component>.
            return host.serverTooltip(element).stream().map(Component::copy).map(Component.class::cast).toList();
        }

        @Override
        public Optional<Element> find(String id) {
            // Linear scan in layout order; if several elements share an id, the first one wins.
            return layout.elements().stream().filter(e -> e.common().id().filter(id::equals).isPresent()).findFirst();
        }

        @Override
        public Optional<Element> parent(Element child) {
            // Matches children by identity, not equals, so an equal but distinct element is not
            // treated as a child.
            return layout.elements().stream()
                    .filter(e -> e.children().stream().anyMatch(c -> c == child))
                    .findFirst();
        }

        @Override
        public <T> Optional<T> capability(Element element, Class<T> type) {
            return BehaviorCapabilities.find(input.instance(element), type);
        }
    };

    /**
     * The layout and the visibility map are built before the input because the input's callbacks
     * read bounds and visibility through this fragment.
     */
    public ElementFragment(Element root, int width, Host host) {
        this.host = Objects.requireNonNull(host);
        this.root = Objects.requireNonNull(root);
        this.width = width;
        this.layout = measure();
        this.shown = layout.visibility(host.state(), host::visible);
        ElementRenderers.GLOBAL.validate(layout.elements(), host::source);
        // Arguments in order: a behaviour factory given its own access, the visibility test,
        // host-adjusted hit bounds, a pointer-in-viewport test and the host's hover callback.
        this.input = new ElementInput<>(layout.elements(),
                e -> ElementBehaviors.GLOBAL.create(access(e)),
                this::visible,
                e -> host.hitBounds(e, bounds(e)),
                (px, py) -> viewport.contains(px, py),
                host::hoverChanged);
    }

    /**
     * Text widths come from the client font, so the result depends on the current font.
     */
    private ElementFragmentLayout measure() {
        return ElementFragmentLayout.of(root, width,
                text -> net.minecraft.client.Minecraft.getInstance().font.width(ScreenText.component(text)),
                host.state());
    }

    /**
     * Bounds are compared before the offset is applied, so moving the fragment with place never
     * counts as a resize; if any element's bounds differ, input.resized runs after the update.
     */
    public void refresh() {
        if (refreshing) return;
        refreshing = true;
        try {
            ElementFragmentLayout next = measure();
            // For example, if the tree now yields five elements where there were four, this throws
            // instead of mapping old behaviours onto new elements.
            if (next.elements().size() != layout.elements().size())
                throw new IllegalStateException("Replace the fragment when its element tree changes");
            for (int i = 0; i < next.elements().size(); i++)
                if (next.elements().get(i) != layout.elements().get(i))
                    throw new IllegalStateException("Replace the fragment when its element tree changes");
            boolean resized = next.elements().stream().anyMatch(element -> !next.bounds().get(element).equals(layout.bounds().get(element)));
            layout = next;
            shown = layout.visibility(host.state(), host::visible);
            input.update();
            // While the host has input disabled, each refresh cancels any interaction in progress.
            if (!host.inputEnabled()) input.cancelInteraction();
            if (resized) input.resized();
        } finally {
            refreshing = false;
        }
    }

    /**
     * Refreshes first so the behaviour sees the current layout; an element from another fragment
     * has no behaviour here and is rejected.
     */
    public void actionResult(Element element, boolean accepted) {
        refresh();
        ElementBehavior behavior = input.instance(element);
        if (behavior == null) throw new IllegalArgumentException("Element is not in this fragment");
        behavior.actionResult(accepted);
    }

    private ElementAccess access(Element element) {
        return new ElementAccess() {
            @Override public Element element() { return element; }
            @Override public Rect bounds() { return ElementFragment.this.bounds(element); }
            @Override public Object value() { return host.value(element, false); }
            @Override public Object maximum() { return host.value(element, true); }
            @Override public ElementRenderAccess presentation() { return presentation; }
            @Override public List<Element> elements() { return layout.elements(); }
            @Override public ResourceLocation screenId() { return host.screenId(); }
            @Override public boolean pending(Element e) { return host.pending(e); }
            // All four checks must pass: the element is visible, the action is the same instance
            // registered under its id, nothing is pending, and the host accepts. The host is only
            // called when the first three checks pass.
            @Override public <T> boolean submit(Element e, ElementAction<T> action, T value) {
                return ElementFragment.this.visible(e) && e.action(action.id()).orElse(null) == action
                        && !host.pending(e) && host.submit(e, action, value);
            }
            @Override public <T> Optional<T> service(Class<T> type) { return host.service(type); }
            @Override public void navigate(String context, String view) { host.navigate(context, view); }
            @Override public ItemStack carried() { return host.carried().copy(); }
            @Override public zone.moddev.mc.lib.machine.inventory.SlotPlan reservation(
                    zone.moddev.mc.lib.gui.model.elements.SlotElement slot) {
                return host.reservation(slot);
            }
            @Override public boolean showRecipes() { return false; }
        };
    }

    public int height() { refresh(); return layout.height(); }
    /**
     * The element must belong to this layout; the stored bounds are relative to the fragment and
     * get shifted by the placement offset.
     */
    public Rect bounds(Element element) { return layout.bounds().get(element).offset(x, y); }

    /**
     * Needs a non-empty viewport and a strict overlap with it, so an element whose top equals the
     * viewport's bottom is hidden.
     */
    private boolean visible(Element element) {
        if (!Boolean.TRUE.equals(shown.get(element))) return false;
        Rect r = bounds(element);
        return viewport.width() > 0 && viewport.height() > 0
                && r.right() > viewport.x() && r.x() < viewport.right()
                && r.bottom() > viewport.y() && r.y() < viewport.bottom();
    }

    public void place(int x, int y, Rect viewport) {
        // Any change of position or viewport cancels an interaction in progress, such as a drag,
        // before the new placement applies.
        if (this.x != x || this.y != y || !this.viewport.equals(viewport)) {
            input.cancelInteraction();
        }
        this.x = x;
        this.y = y;
        this.viewport = viewport;
        refresh();
        // The second refresh picks up any state changed by input.initialized.
        if (!initialized) {
            initialized = true;
            input.initialized();
            refresh();
        }
    }

    /**
     * Hover is updated before drawing; clipping is limited to the viewport and released in finally
     * so the scissor stack stays balanced if a renderer throws.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        refresh();
        input.hover(mouseX, mouseY);
        graphics.enableScissor(viewport.x(), viewport.y(), viewport.right(), viewport.bottom());
        try {
            for (ElementRenderers.Pass pass : ElementRenderers.Pass.values()) {
                // The hover preview is drawn just before the elements of the foreground pass, so
                // those elements draw over it.
                if (pass == ElementRenderers.Pass.FOREGROUND) {
                    ElementHover.preview(input.hovered(), presentation, element ->
                            renderPreview(graphics, element, mouseX, mouseY));
                }
                for (Element e : layout.elements()) if (visible(e)) {
                    ElementRenderers.GLOBAL.render(pass, new ElementRenderers.Context(graphics, e, bounds(e),
                            host.value(e, false), host.value(e, true),
                            viewport.contains(mouseX, mouseY) ? mouseX : Integer.MIN_VALUE,
                            viewport.contains(mouseX, mouseY) ? mouseY : Integer.MIN_VALUE, 0F,
                            (System.nanoTime() - started) / 50_000_000D, presentation));
                }
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Draws the previewed element whatever its visibility, with the real mouse coordinates, using
     * the render overload that takes no pass.
     */
    private void renderPreview(GuiGraphics graphics, Element element, int mouseX, int mouseY) {
        ElementRenderers.GLOBAL.render(new ElementRenderers.Context(graphics, element,
                bounds(element),
                host.value(element, false), host.value(element, true),
                mouseX, mouseY, 0F, (System.nanoTime() - started) / 50_000_000D,
                presentation));
    }

    /**
     * The input methods below refresh first and do nothing, returning false where they return a
     * result, while the host has input disabled.
     */
    public void mouseMoved(double x, double y) { refresh(); if (host.inputEnabled()) input.mouseMoved(x, y); }
    public Element hit(double x, double y) { refresh(); return input.hit(x, y); }
    public boolean keyReleased(int key, int scan, int modifiers) { refresh(); return host.inputEnabled() && input.keyReleased(key, scan, modifiers); }
    public Element hovered(int x, int y) { refresh(); input.hover(x, y); return input.hovered(); }
    public java.util.List<net.minecraft.network.chat.Component> tooltip(int x, int y) {
        Element hovered = hovered(x, y);
        return hovered == null ? java.util.List.of() : tooltip(hovered, x, y);
    }

    /**
     * Returns an empty list if the element is not in this layout or the point lies outside the
     * viewport; the current Shift, Control and Alt states are passed to the collector.
     */
    public java.util.List<net.minecraft.network.chat.Component> tooltip(Element element, int x, int y) {
        refresh();
        return layout.bounds().containsKey(element) && viewport.contains(x, y)
                ? ElementTooltips.collect(element, presentation, this.input::instance, x, y,
                        net.minecraft.client.gui.screens.Screen.hasShiftDown(),
                        net.minecraft.client.gui.screens.Screen.hasControlDown(),
                        net.minecraft.client.gui.screens.Screen.hasAltDown())
                : java.util.List.of();
    }
    public boolean click(double x, double y, int button) { refresh(); return host.inputEnabled() && input.click(x, y, button); }
    public boolean key(int key, int scan, int modifiers) { refresh(); return host.inputEnabled() && input.keyPressed(key, scan, modifiers); }
    public boolean character(char c, int modifiers) { refresh(); return host.inputEnabled() && input.charTyped(c, modifiers); }
    public boolean drag(double x, double y, int button, double dx, double dy) { refresh(); return host.inputEnabled() && input.drag(x, y, button, dx, dy); }
    public boolean release(double x, double y, int button) { refresh(); return host.inputEnabled() && input.release(x, y, button); }
    /**
     * Passes 0.0 as the horizontal amount, so only vertical scrolling reaches the behaviours.
     */
    public boolean scroll(double x, double y, double amount) { refresh(); return host.inputEnabled() && input.scroll(x, y, 0.0, amount); }
    public void tick() { refresh(); if (host.inputEnabled()) input.tick(); }
    public void cancelInteraction() { input.cancelInteraction(); }
    public void removed() { input.removed(); }
}
