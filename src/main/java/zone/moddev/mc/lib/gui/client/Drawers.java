/*
 * Holds the interactive drawers of one MachineScreen, built from the layout's drawer definitions,
 * and passes screen events and drawing calls on to them. Input such as click, key, scroll and drag
 * stops at the first drawer that reports it handled the event, while rendering, mouse movement,
 * resizing and ticking reach every drawer in list order. A DrawerMemory records open and closed
 * intents: open and remember write to it, click and userInput note user input, tick restores from
 * it before drawers tick, and removed captures drawer state before drawers are told they are
 * removed. Drawers sharing an edge exclude each other through activated and openLocal, which close
 * the other drawers on that edge.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.drawer.DrawerPlacement;
import zone.moddev.mc.lib.gui.layout.DrawerTabs;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.Element;

public final class Drawers {
    /**
     * Kept in layout definition order, which is the dispatch and render order; nativeTooltip walks
     * it backwards so the last drawer gets first say.
     */
    private final List<Drawer> entries = new ArrayList<>();
    private final DrawerMemory memory = new DrawerMemory();
    private final MachineScreen screen;
    /**
     * Identity map, so an Element only finds its drawer by the same instance; definitions without
     * an element get no entry.
     */
    private final Map<Element, Drawer> elements = new IdentityHashMap<>();

    private Drawers(MachineScreen screen) {
        this.screen = screen;
    }

    /**
     * Every definition is validated, including non-interactive ones, but only interactive
     * definitions get a Drawer; the others still count in exclusions and tab placement.
     */
    static Drawers create(MachineScreen screen) {
        var result = new Drawers(screen);
        List<DrawerDefinition> definitions = screen.layout.drawers();
        DrawerFactories.GLOBAL.validate(definitions);
        for (var definition : definitions) {
            if (definition.interactive()) {
                var drawer = DrawerFactories.GLOBAL.create(screen, definition);
                result.entries.add(drawer);
                definition.element().ifPresent(element -> result.elements.put(element, drawer));
            }
        }
        return result;
    }

    public List<Drawer> entries() {
        return List.copyOf(entries);
    }

    /**
     * Opens the first drawer with this id that is available and has no pending drawer on its edge;
     * a matching but unavailable drawer is skipped so a later one with the same id can still
     * match. User input is noted before restore, and the open intent is remembered only if restore
     * succeeds.
     */
    public boolean open(String id) {
        for (var drawer : entries) {
            if (drawer.id().equals(id) && drawer.available() && !pending(drawer.edge())) {
                userInput();
                if (!drawer.restore(drawer.selection())) return false;
                remember(drawer, true, drawer.selection());
                return true;
            }
        }
        return false;
    }

    /**
     * The colour comes from the first drawer in list order that reports one for the element.
     */
    public Optional<Integer> groupColour(Element element) {
        return entries.stream()
                .map(drawer -> drawer.groupColour(element))
                .flatMap(Optional::stream)
                .findFirst();
    }

    public <T> Optional<T> presentation(Element element, Class<T> type) {
        var drawer = elements.get(element);
        return drawer == null ? Optional.empty() : drawer.presentation(type);
    }

    /**
     * Places tabs for all layout definitions, keeping top-anchored and non-interactive ones always
     * and others only when a drawer with the same id is available on the same edge. If this
     * drawer's definition was left out, its tab is placed alone so a rectangle is still returned.
     */
    public Rect tabBounds(Drawer drawer) {
        if (!entries.contains(drawer))
            throw new IllegalArgumentException("Drawer is not on this screen");
        var definition = drawer.definition();
        var tabs = DrawerTabs.place(
                screen.layout.drawers(),
                screen.panelBounds(),
                screen.drawerBottom(),
                candidate -> candidate.placement().anchor() == DrawerPlacement.Anchor.TOP
                        || !candidate.interactive()
                        || entries.stream().anyMatch(d -> d.id().equals(candidate.id())
                                && d.edge() == candidate.placement().edge()
                                && d.available()));
        var bounds = tabs.get(definition);
        return bounds != null ? bounds : DrawerTabs.place(List.of(definition),
                screen.panelBounds(), screen.drawerBottom(), d -> true).get(definition);
    }

    public boolean pending() {
        return entries.stream().anyMatch(Drawer::pending);
    }

    public boolean pending(Edge edge) {
        return entries.stream().anyMatch(d -> d.edge() == edge && d.pending());
    }

    void activated(Drawer drawer) {
        // Closes the other drawers on the same edge with closeLocal; openLocal below uses close
        // instead.
        entries.stream().filter(d -> d != drawer && d.edge() == drawer.edge()).forEach(Drawer::closeLocal);
    }

    void openLocal(Drawer drawer) {
        entries.stream().filter(d -> d != drawer && d.edge() == drawer.edge()).forEach(Drawer::close);
    }

    void remember(Drawer drawer, boolean open, Drawer.Selection selection) {
        memory.intent(drawer, open, selection);
    }

    public boolean tabContains(double x, double y) {
        return entries.stream().anyMatch(d -> d.tabContains(x, y));
    }

    /**
     * True when the point lies on the tab of a different drawer on the same edge; click uses it so
     * a drawer does not take a click aimed at a neighbouring tab.
     */
    boolean otherTab(Drawer drawer, double x, double y) {
        return entries.stream().anyMatch(d ->
                d != drawer && d.edge() == drawer.edge() && d.tabContains(x, y));
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        entries.forEach(d -> d.render(graphics, mouseX, mouseY));
    }

    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        entries.forEach(d -> d.renderForeground(graphics, mouseX, mouseY));
    }

    public boolean covers(double x, double y) {
        return entries.stream().anyMatch(d -> d.covers(x, y));
    }

    public void renderTabs(GuiGraphics graphics) {
        entries.forEach(d -> d.renderTab(graphics));
    }

    public void tooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        entries.forEach(d -> d.tooltip(graphics, mouseX, mouseY));
    }

    public Optional<List<Component>> nativeTooltip(Slot slot, List<Component> vanilla, int x, int y) {
        for (var drawer : entries.reversed()) {
            var result = drawer.nativeTooltip(slot, vanilla, x, y);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /**
     * Combines the rectangles each drawer reports with the bounds of visible elements of
     * non-interactive definitions, returned as an unmodifiable copy.
     */
    public List<Rect> exclusions() {
        var result = new ArrayList<Rect>();
        entries.forEach(drawer -> result.addAll(drawer.exclusions()));
        for (var definition : screen.layout.drawers()) {
            if (!definition.interactive()) {
                definition.element()
                        .filter(screen::visible)
                        .ifPresent(element -> result.add(screen.bounds(element)));
            }
        }
        return List.copyOf(result);
    }

    public boolean contains(double x, double y) {
        return entries.stream().anyMatch(d -> d.contains(x, y));
    }

    /**
     * anyMatch short-circuits, so once a drawer returns true the later drawers never see the
     * event.
     */
    private boolean dispatch(Predicate<Drawer> input) {
        return entries.stream().anyMatch(input);
    }

    public boolean click(double x, double y, int button) {
        // User input is noted before dispatch, even when no drawer handles the click.
        memory.userInput();
        return dispatch(d -> !otherTab(d, x, y) && d.click(x, y, button));
    }
    public void userInput() {
        memory.userInput();
    }

    public boolean key(int key, int scan, int modifiers) {
        return dispatch(d -> d.key(key, scan, modifiers));
    }

    public boolean keyReleased(int key, int scan, int modifiers) {
        return dispatch(d -> d.keyReleased(key, scan, modifiers));
    }

    public boolean character(char character, int modifiers) {
        return dispatch(d -> d.character(character, modifiers));
    }

    public boolean scroll(double x, double y, double amount) {
        return dispatch(d -> d.scroll(x, y, amount));
    }

    public boolean drag(double x, double y, int button, double dragX, double dragY) {
        return dispatch(d -> d.drag(x, y, button, dragX, dragY));
    }

    public boolean release(double x, double y, int button) {
        // Unlike dispatch, every drawer receives the release, so each can end its own drag or
        // press even after an earlier one handled it.
        var handled = false;
        for (var drawer : entries) {
            handled |= drawer.release(x, y, button);
        }
        return handled;
    }

    public void mouseMoved(double x, double y) {
        entries.forEach(d -> d.mouseMoved(x, y));
    }

    public void resized() {
        entries.forEach(Drawer::resized);
    }

    public void tick() {
        // Remembered intents are restored before drawers tick, so the tick sees the restored
        // state.
        memory.restore(entries);
        entries.forEach(Drawer::tick);
    }

    public void removed() {
        // State is captured before the drawers are told they are removed.
        memory.capture(entries);
        entries.forEach(Drawer::removed);
    }
}
