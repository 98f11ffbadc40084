/*
 * Client screen for a MachineMenu: it draws the menu's elements from a layout, sends input to
 * per-element behaviours and to a drawer system, and passes server action results back to those
 * behaviours. One ElementRenderAccess facade gives renderers and behaviours the font, bounds,
 * values, state and capabilities. Each behaviour also gets an ElementAccess that can submit
 * actions and open drawers. Most input and render paths first call updateLayout, which picks up a
 * changed menu layout and re-centres the panel, and updateBehaviors, which delivers pending action
 * results. Behaviours are disposed in removed and rebuilt by the next init.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.ScreenLayout;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.MachineMenu;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.runtime.ScreenNetwork;
import zone.moddev.mc.lib.gui.runtime.ScreenRuntime;
import zone.moddev.mc.lib.gui.runtime.component.BuiltinMenuComponents;
import zone.moddev.mc.lib.gui.runtime.component.ServerTooltips;
import zone.moddev.mc.lib.gui.runtime.slot.ReservationMenuComponent;
import zone.moddev.mc.lib.gui.sync.ElementStateView;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;
import zone.moddev.mc.lib.machine.inventory.TankPlan;

/** Owns creation and disposal of the concrete screen input tree. */
public class MachineScreen extends AbstractContainerScreen<MachineMenu> {
    /**
     * Negative until the first background render, which sets it to the current game time as the
     * animation's zero point.
     */
    private long animationStart = -1L;
    /**
     * Ticks since animationStart, including the partial tick; handed to every render context.
     */
    private double elapsedTicks;
    public ScreenLayout layout;
    private final Drawers drawers;
    private final NativeSlotRenderer nativeSlots = new NativeSlotRenderer();
    /**
     * Not final because removed() disposes the behaviours and init() builds a fresh set.
     */
    private ElementInput<Element, ElementBehavior> elementInput;
    private boolean behaviorsRemoved;
    /**
     * Mouse position saved in render so getTooltipFromContainerItem, which receives no
     * coordinates, can build element tooltip lines.
     */
    private int tooltipMouseX;
    private int tooltipMouseY;

    /**
     * Maps each direct child of a menu element to that element, filled once in the constructor;
     * identity keys keep equal but distinct element instances apart.
     */
    private final Map<Element, Element> renderParents = new IdentityHashMap<>();
    private final ElementRenderAccess renderAccess = new ElementRenderAccess() {
        @Override
        public Font font() {
            return font;
        }

        @Override
        public Rect viewport() {
            // The viewport is the whole screen, not the panel.
            return new Rect(0, 0, width, height);
        }

        @Override
        public Optional<Element> find(String id) {
            return menu.bound.screen().find(id);
        }

        @Override
        public Optional<Element> parent(Element element) {
            return Optional.ofNullable(renderParents.get(element));
        }

        @Override
        public Optional<Integer> associatedGroupColour(Element element) {
            return drawers.groupColour(element);
        }

        @Override
        public Object value(Element element, boolean maximum) {
            return menu.value(element, maximum);
        }

        @Override
        public Component text(Text text) {
            return MachineScreen.this.text(text);
        }

        @Override
        public List<Component> serverTooltip(Element element) {
            return menu.components().requireCapability(ServerTooltips.class).lines(element);
        }

        @Override
        public Rect bounds(Element element) {
            return MachineScreen.this.bounds(element);
        }

        @Override
        public boolean visible(Element element) {
            return MachineScreen.this.visible(element);
        }

        @Override
        public ElementStateView state() {
            return menu.elementStates();
        }

        @Override
        public <T> Optional<T> capability(Element element, Class<T> type) {
            // Reads elementInput when called, so after init rebuilds the behaviours the new
            // instances are queried.
            return BehaviorCapabilities.find(elementInput.instance(element), type);
        }

        @Override
        public ItemStack contents(SlotElement element) {
            // Returns a copy, so renderers can change the stack without touching the slot's item.
            return menu.slot(element).getItem().copy();
        }

        @Override
        public ItemStack hint(SlotElement element) {
            return menu.slotHint(element).copy();
        }

        @Override
        public TankPlan tankPlan(int tank) {
            ReservationMenuComponent reservations =
                    menu.components().get(BuiltinMenuComponents.RESERVATIONS);
            // Screens whose menu has no reservation component report TankPlan.NONE for every tank.
            return reservations == null ? TankPlan.NONE : reservations.tankPlan(tank);
        }

        @Override
        public <T> Optional<T> drawerPresentation(Element element, Class<T> type) {
            return drawers.presentation(element, type);
        }
    };

    /** Decides whether an element shows its recipes; never by default. */
    public static java.util.function.BiPredicate<MachineScreen, Element> recipes = (s, e) -> false;

    /** Inset kept free below the drawers; at least 4. */
    public static IntSupplier drawerBottomInset = () -> 4;

    /** Renders a recipe tooltip for an element and returns whether it did so; never by default. */
    public static java.util.function.BiPredicate<MachineScreen, Element> recipeTooltip = (s, e) -> false;

    /**
     * Validates the renderers for the bound screen and sizes the panel from the menu's current
     * layout before the behaviours and drawers are built.
     */
    public MachineScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        ElementRenderers.GLOBAL.validate(menu.bound.screen());
        // Only one level of nesting is recorded; grandchildren map to their direct parent, not to
        // the top element.
        for (Element parent : menu.elements)
            for (Element child : parent.children()) renderParents.put(child, parent);
        layout = menu.layout();
        imageWidth = layout.panel().width();
        imageHeight = layout.panel().height();
        elementInput = createBehaviors();
        drawers = Drawers.create(this);
    }

    public Drawers drawers() {
        return drawers;
    }

    /** The client presentation facade shared by renderers and behaviours. */
    public ElementRenderAccess presentation() {
        return renderAccess;
    }

    /**
     * Builds one behaviour per menu element through the global factory, each with its own
     * ElementAccess bound to that element.
     */
    private ElementInput<Element, ElementBehavior> createBehaviors() {
        return new ElementInput<>(
                menu.elements,
                element -> ElementBehaviors.GLOBAL.create(new ElementAccess() {
                    @Override
                    public Element element() {
                        return element;
                    }

                    @Override
                    public Rect bounds() {
                        return MachineScreen.this.bounds(element);
                    }

                    @Override
                    public Object value() {
                        return menu.value(element, false);
                    }

                    @Override
                    public Object maximum() {
                        return menu.value(element, true);
                    }

                    @Override
                    public ElementRenderAccess presentation() {
                        return renderAccess;
                    }

                    @Override
                    public <T> Optional<T> service(Class<T> type) {
                        // A DrawerOpener is available for every element; EntityPreviewPolicies
                        // only when the menu's block entity is a ScreenHost; any other type gets
                        // empty.
                        if (type == DrawerOpener.class)
                            return Optional.of(type.cast((DrawerOpener) drawers::open));
                        return type == EntityPreviewPolicies.class
                                        && menu.blockEntity instanceof ScreenHost host
                                ? Optional.of(type.cast(EntityPreviewPolicies.forHost(host)))
                                : Optional.empty();
                    }

                    @Override
                    public List<Element> elements() {
                        // Hands behaviours a copy, so they cannot change the menu's element list.
                        return List.copyOf(menu.elements);
                    }

                    @Override
                    public ResourceLocation screenId() {
                        return menu.bound.screen().id();
                    }

                    @Override
                    public boolean pending(Element target) {
                        return menu.elementPending(target);
                    }

                    @Override
                    public <T> boolean submit(Element target, ElementAction<T> action, T value) {
                        return submitElementAction(target, action, value);
                    }

                    @Override
                    public void navigate(String context, String view) {
                        menu.navigate(context, view);
                    }

                    @Override
                    public ItemStack carried() {
                        return menu.getCarried().copy();
                    }

                    @Override
                    public SlotPlan reservation(SlotElement slot) {
                        // Maps the slot element to its menu slot index before asking for the plan.
                        return menu.reservationPlan(menu.slotIndex(slot));
                    }

                    @Override
                    public boolean showRecipes() {
                        return recipes.test(MachineScreen.this, element);
                    }
                }),
                this::visible,
                this::bounds,
                (x, y) -> renderAccess.viewport().contains(x, y) && !drawers.covers(x, y),
                (x, y) -> renderAccess.viewport().contains(x, y),
                (element, entered) -> ElementHover.dispatch(menu, element, entered));
    }

    /**
     * Runs on the mod bus, client side only, while menu screens are being registered.
     */
    @EventBusSubscriber(
            modid = "mmdlib",
            bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterMenuScreensEvent event) {
            // Installs text measuring based on the client font, then registers this screen as the
            // factory for the runtime's menu type.
            ScreenRuntime.textMeasure =
                    text -> Minecraft.getInstance().font.width(ScreenText.component(text));
            event.register(ScreenRuntime.MENUS.get(), (menu, inventory, title) -> new MachineScreen(
                    menu, inventory, title));
        }
    }

    /**
     * Listens on the game bus: logging out resets the drawer memory, and each client tick advances
     * client actions of an open MachineMenu.
     */
    @EventBusSubscriber(modid = "mmdlib", value = Dist.CLIENT)
    public static final class PendingActions {
        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            DrawerMemory.disconnected();
        }

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            LocalPlayer player =
                    Minecraft.getInstance().player;
            if (player != null && player.containerMenu instanceof MachineMenu menu) menu.tickClientActions();
        }
    }

    @Override
    protected void init() {
        // super.init computes leftPos and topPos first, so the drawers and behaviours resize
        // against the centred panel.
        super.init();
        drawers.resized();
        // After removed() the old behaviours are disposed, so a reopened or resized screen needs a
        // new set before they get resized and initialised.
        if (behaviorsRemoved) {
            elementInput = createBehaviors();
            behaviorsRemoved = false;
        }
        elementInput.resized();
        elementInput.initialized();
    }

    public Component text(Text text) {
        return ScreenText.resolve(text, menu.bound.screen().source());
    }

    /**
     * Layout bounds are relative to the panel; for example, an element at (8, 20) with leftPos 100
     * and topPos 40 comes out at (108, 60).
     */
    public Rect bounds(Element e) {
        updateLayout();
        return layout.bounds(e).offset(leftPos, topPos);
    }

    public Rect panelBounds() {
        updateLayout();
        return layout.panel().offset(leftPos, topPos);
    }

    /**
     * Compares by reference, so only a new layout object from the menu triggers the resize.
     */
    private void updateLayout() {
        if (layout == menu.layout()) return;
        layout = menu.layout();
        imageWidth = layout.panel().width();
        imageHeight = layout.panel().height();
        // Re-centres the panel; a screen 320 wide with a 176-wide panel gives leftPos 72.
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        // Slots may have moved, so vanilla hover and quick-craft drag state are dropped.
        hoveredSlot = null;
        quickCraftSlots.clear();
        isQuickCrafting = false;
        elementInput.resized();
        drawers.resized();
    }

    public int guiLeft() {
        return leftPos;
    }

    public int guiTop() {
        return topPos;
    }

    public boolean visible(Element e) {
        return menu.visible(e);
    }

    /**
     * Empty so the vanilla title and inventory labels are not drawn; renderBg draws the title
     * instead.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int x, int y) {}

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        // Without a level the tick is 0, so the animation clock stays at its start.
        long tick = minecraft.level == null
                ? 0
                : minecraft.level.getGameTime();
        if (animationStart < 0) animationStart = tick;
        // For example, start 100, game time 103 and partial 0.5 give 3.5 elapsed ticks; the max
        // keeps it from going negative.
        elapsedTicks = Math.max(0.0f, tick - animationStart + partial);
        ElementDrawing.sprite(g, "panel", layout.panel().offset(leftPos, topPos));
        g.drawString(font, text(menu.bound.screen().title()), leftPos + 7, topPos + 6, 0xFF404040, false);
        // Background and overlay passes run here, inside super.render, so they sit below the
        // native slots.
        renderElements(ElementRenderers.Pass.BACKGROUND, g, partial, mx, my);
        renderElements(ElementRenderers.Pass.OVERLAY, g, partial, mx, my);
        drawers.render(g, mx, my);
    }

    private ElementRenderers.Context renderContext(
            GuiGraphics g, Element e, Rect bounds, int mx, int my, float partial) {
        return new ElementRenderers.Context(
                g,
                e,
                bounds,
                renderAccess.value(e, false),
                renderAccess.value(e, true),
                mx,
                my,
                partial,
                elapsedTicks,
                renderAccess);
    }

    private void draw(GuiGraphics g, Element e, Rect bounds, int mx, int my, float partial) {
        ElementRenderers.GLOBAL.render(renderContext(g, e, bounds, mx, my, partial));
    }

    /**
     * Hidden elements are skipped, and bounds are computed again for each element on every pass.
     */
    private void renderElements(ElementRenderers.Pass pass, GuiGraphics g, float partial, int mx, int my) {
        for (Element e : menu.elements)
            if (visible(e))
                ElementRenderers.GLOBAL.render(pass, renderContext(g, e, bounds(e), mx, my, partial));
    }

    /** The lowest y drawers may reach, keeping the configured inset free. */
    public int drawerBottom() {
        // The inset is raised to at least 4 and the result kept at 0 or above; for example, height
        // 240 with inset 10 gives 230, and with inset 2 it gives 236.
        return Math.max(0, height - Math.max(4, drawerBottomInset.getAsInt()));
    }

    /** Screen regions covered by drawers and the active overlay. */
    public List<Rect> exclusions() {
        // Combines the drawer regions with the overlay owner's overlay bounds, if any, into an
        // unmodifiable list.
        ArrayList<Rect> regions = new ArrayList<>(drawers.exclusions());
        Element overlay = elementInput.overlayOwner();
        if (overlay != null) elementInput.instance(overlay).overlayBounds().ifPresent(regions::add);
        return List.copyOf(regions);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Saved before super.render, which may ask for item tooltips through
        // getTooltipFromContainerItem.
        tooltipMouseX = mx;
        tooltipMouseY = my;
        updateLayout();
        updateBehaviors();
        // Hover is resolved before drawing, so the preview and tooltips below use this frame's
        // hovered element.
        elementInput.hover(mx, my);
        super.render(g, mx, my, partial);
        ElementHover.preview(elementInput.hovered(), renderAccess, e -> draw(g, e, bounds(e), mx, my, partial));
        renderElements(ElementRenderers.Pass.FOREGROUND, g, partial, mx, my);
        // Drawers, tabs and top-pass elements are lifted above the regular layers.
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        drawers.renderForeground(g, mx, my);
        // A further 10 on top of the drawer foreground keeps tabs and the top pass above it.
        g.pose().translate(0, 0, 10);
        drawers.renderTabs(g);
        renderElements(ElementRenderers.Pass.TOP, g, partial, mx, my);
        g.pose().popPose();
        // Tooltips get their own pose push at depth 400; the finally block pops it even if a
        // tooltip render throws.
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        try {
            // The vanilla item tooltip is shown only when no overlay is open and the mouse is not
            // over a drawer.
            if (elementInput.overlayOwner() == null && !drawers.covers(mx, my)) renderTooltip(g, mx, my);
            if (elementInput.hovered() != null) tooltip(g, elementInput.hovered(), mx, my);
            if (elementInput.overlayOwner() == null) drawers.tooltip(g, mx, my);
        } finally {
            g.pose().popPose();
        }
    }

    private void tooltip(GuiGraphics g, Element e, int mx, int my) {
        // If the element lists recipes and the recipe handler drew a tooltip, nothing else is
        // shown.
        if (!e.common().jeiRecipes().isEmpty() && recipeTooltip.test(this, e)) return;
        // When the hovered native slot uses the item tooltip, the element lines reach it through
        // getTooltipFromContainerItem, so they are not drawn a second time here.
        if (nativeSlots.usesItemTooltip(menu.nativeSlots(), hoveredSlot, e)) return;
        List<Component> lines = tooltipLines(e, mx, my);
        if (!lines.isEmpty()) g.renderComponentTooltip(font, lines, mx, my);
    }

    /** Lets drawers, then native slots, adjust the vanilla container-item tooltip. */
    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        // Uses the drawers' result when they supply one; otherwise native slots may merge the
        // hovered element's lines into the vanilla list.
        List<Component> vanilla = super.getTooltipFromContainerItem(stack);
        return drawers.nativeTooltip(hoveredSlot, vanilla, tooltipMouseX, tooltipMouseY)
                .orElseGet(() -> nativeSlots.itemTooltip(
                        menu.nativeSlots(),
                        hoveredSlot,
                        elementInput.hovered(),
                        vanilla,
                        e -> tooltipLines(e, tooltipMouseX, tooltipMouseY)));
    }

    /**
     * Passes the live Shift, Control and Alt states so tooltips can show extra detail.
     */
    public List<Component> tooltipLines(Element e, int mx, int my) {
        return ElementTooltips.collect(
                e,
                renderAccess,
                elementInput::instance,
                mx,
                my,
                hasShiftDown(),
                hasControlDown(),
                hasAltDown());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        updateLayout();
        updateBehaviors();
        // An open overlay takes every click, and drawers and vanilla handling never see it.
        if (elementInput.overlayOwner() != null) return elementInput.click(mx, my, button);
        // A click taken by a drawer also clears element focus, so typing does not go to an element
        // behind it.
        if (drawers.click(mx, my, button)) {
            elementInput.clearFocus();
            return true;
        }
        updateBehaviors();
        return elementInput.click(mx, my, button) || super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Drawers see every key press first.
        drawers.userInput();
        // While drawers are pending, Escape (GLFW key 256) or the inventory key closes the screen.
        if (drawers.pending()
                && (key == 256 || Minecraft.getInstance().options.keyInventory.matches(key, scan))) {
            onClose();
            return true;
        }
        if (drawers.key(key, scan, modifiers)) return true;
        updateBehaviors();
        if (elementInput.keyPressed(key, scan, modifiers)) return true;
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * Releases drawers and behaviours; the behaviours are recreated on the next init.
     */
    @Override
    public void removed() {
        // Drawers and behaviours are released before the vanilla cleanup; the flag makes the next
        // init rebuild the behaviours.
        drawers.removed();
        elementInput.removed();
        behaviorsRemoved = true;
        super.removed();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        updateBehaviors();
        // Like clicks, scrolling goes only to an open overlay; drawers receive only the vertical
        // amount.
        if (elementInput.overlayOwner() != null) return elementInput.scroll(mx, my, dx, dy);
        if (drawers.scroll(mx, my, dy)) return true;
        updateBehaviors();
        return elementInput.scroll(mx, my, dx, dy) || super.mouseScrolled(mx, my, dx, dy);
    }

    /** Sends one behaviour action to the server; returns whether a packet was sent. */
    public <T> boolean submitElementAction(
            zone.moddev.mc.lib.gui.model.Element target, ElementAction<T> action, T value) {
        // The menu builds the packet; an empty result means nothing was sent and false is
        // returned.
        Optional<ScreenNetwork.Widget> packet = menu.prepareElementAction(target, action, value);
        packet.ifPresent(widget -> PacketDistributor.sendToServer(widget));
        return packet.isPresent();
    }

    /**
     * Brings the layout up to date, then lets each behaviour update.
     */
    private void updateBehaviors() {
        updateLayout();
        elementInput.update();
        for (var element : menu.elements) {
            // Null means no result waits for that element; otherwise the behaviour learns whether
            // the server accepted its action.
            ScreenNetwork.WidgetResult result = menu.takeElementResult(element);
            if (result != null)
                elementInput.instance(element).actionResult(result.accepted());
        }
    }

    @Override
    protected void containerTick() {
        // Order per tick: vanilla, drawers, pending results, then behaviours.
        super.containerTick();
        drawers.tick();
        updateBehaviors();
        elementInput.tick();
    }

    @Override
    public void mouseMoved(double x, double y) {
        // Drawers and behaviours see every move, and the event always reaches vanilla handling as
        // well.
        drawers.mouseMoved(x, y);
        updateBehaviors();
        elementInput.mouseMoved(x, y);
        super.mouseMoved(x, y);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // A drawer that handles the drag, release, typed character or key release stops the event
        // before elements and vanilla see it.
        if (drawers.drag(x, y, button, dx, dy)) return true;
        updateBehaviors();
        return elementInput.drag(x, y, button, dx, dy) || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (drawers.release(x, y, button)) return true;
        updateBehaviors();
        return elementInput.release(x, y, button) || super.mouseReleased(x, y, button);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (drawers.character(character, modifiers)) return true;
        updateBehaviors();
        return elementInput.charTyped(character, modifiers) || super.charTyped(character, modifiers);
    }

    @Override
    public boolean keyReleased(int key, int scan, int modifiers) {
        if (drawers.keyReleased(key, scan, modifiers)) return true;
        updateBehaviors();
        return elementInput.keyReleased(key, scan, modifiers) || super.keyReleased(key, scan, modifiers);
    }

    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top, int button) {
        // Points on a drawer count as inside, so vanilla does not treat them as clicks outside the
        // window.
        return !drawers.contains(x, y) && super.hasClickedOutside(x, y, left, top, button);
    }

    @Override
    protected void renderSlotHighlight(GuiGraphics graphics, Slot slot, int mouseX, int mouseY, float partialTick) {
        // The native slot renderer decides whether to call the vanilla highlight, passing the
        // colour from getSlotColor.
        nativeSlots.highlight(
                graphics, slot, menu.nativeSlots().entry(slot.index), getSlotColor(slot.index), () -> super
                        .renderSlotHighlight(graphics, slot, mouseX, mouseY, partialTick));
    }

    @Override
    protected void renderSlot(GuiGraphics graphics, Slot slot) {
        nativeSlots.render(
                graphics,
                slot,
                menu.nativeSlots().entry(slot.index),
                () -> super.renderSlot(graphics, slot));
    }

    @Override
    protected void renderSlotContents(
            GuiGraphics graphics, ItemStack displayed, Slot slot, @Nullable String countString) {
        // Vanilla content drawing runs through a callback that takes a count string, which may
        // differ from the one given here.
        nativeSlots.contents(
                graphics, font, slot, menu.nativeSlots().entry(slot.index), displayed, countString, count ->
                        super.renderSlotContents(graphics, displayed, slot, count));
    }

    public Slot nativeSlotAt(double x, double y) {
        return nativeSlotAt(x, y, true);
    }

    /**
     * Converts screen coordinates to panel-relative ones; the single-argument form searches only
     * active slots.
     */
    public Slot nativeSlotAt(double x, double y, boolean activeOnly) {
        updateLayout();
        return nativeSlots.hit(menu.nativeSlots(), x - leftPos, y - topPos, activeOnly);
    }

    @Override
    protected boolean isHovering(int x, int y, int w, int h, double mx, double my) {
        // Nothing under a drawer counts as hovering a slot; otherwise the native slot renderer may
        // swap in a different hit box.
        if (drawers.covers(mx, my)) return false;
        Rect bounds = nativeSlots.hitBounds(menu.nativeSlots(), x, y, w, h);
        return super.isHovering(bounds.x(), bounds.y(), bounds.width(), bounds.height(), mx, my);
    }
}
