/*
 * Shows one page of a selected equipped or carried container in a side panel of a machine screen,
 * and turns mouse and key input into numbered actions that the menu component sends to the server.
 * Most entry points call layout() first, so the geometry follows the current screen size; the
 * cached element fragment for the page is rebuilt only when the page record or the container key
 * changes. Press, drag and release share the gesture fields: a press over a slot while holding a
 * stack starts a drag, and the release sends either a distribute request or a plain slot click.
 * Input is held back while the drawer or the inventory component has a request pending.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.layout.ContainerDrawerLayout;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.containers.ContainerInventoryElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.ContainerDrawerMenu;
import zone.moddev.mc.lib.gui.runtime.EquippedContainers;
import zone.moddev.mc.lib.gui.runtime.component.BuiltinMenuComponents;

/** Drawer that pages through the contents of a player's carried or equipped containers. */
public class ContainerDrawer extends Drawer {
    /**
     * Chosen once in the constructor; its state supplies the keys, sizes, selected index, offset,
     * page contents and revision that every method reads.
     */
    private final ContainerDrawerMenu menu;
    /**
     * Rebuilt by layout(), so it is only current after that call; slotAt and the tooltip code
     * assume it was set first.
     */
    private ContainerDrawerLayout layout;
    private ContainerInventoryElement inventory;
    /**
     * Cached fragment, with the page record and container key it was built for; prepareCells
     * compares both to decide on a rebuild.
     */
    private ElementFragment cells;
    private ContainerInventoryElement.Page cellPage;
    private String cellSource;
    /**
     * Remembers whether this drawer consumed the last press, so drag and release report the same
     * answer for that gesture.
     */
    private boolean handledPress;
    /**
     * Button that started an interaction inside the fragment, or -1; while set, drags and releases
     * go to the fragment even outside the cell area.
     */
    private int elementButton = -1;
    /**
     * Compared with the state revision in prepareCells so that a change in container state cancels
     * any fragment interaction in progress.
     */
    private long cellRevision = Long.MIN_VALUE;
    /**
     * Last pointer position from render, click or mouseMoved; key() uses it to find the hovered
     * slot because key events carry no position.
     */
    private int mouseX, mouseY;
    /**
     * Insertion order is kept and repeats are dropped, so each slot counts once, in the order the
     * drag reached it.
     */
    private final LinkedHashSet<Integer> dragSlots = new LinkedHashSet<>();
    /**
     * dragButton -1 means no drag; lastClickSlot holds the absolute slot of the last plain left
     * click and feeds the double-click collect.
     */
    private int dragButton = -1, firstSlot = -1, lastClickSlot = -1;
    private long dragRevision, lastClickTime;
    private ItemStack dragStack = ItemStack.EMPTY, lastClickStack = ItemStack.EMPTY;
    /**
     * Body rectangle at drag start; if the panel moves or resizes, gestureValid fails and the drag
     * is dropped.
     */
    private Rect dragBody;
    /**
     * Set by a double click; render retries collect() each frame until input is no longer locked.
     */
    private boolean collectQueued;
    /**
     * Container key of the last plain click, so a collect never targets a different container than
     * the one clicked.
     */
    private String lastSource = "";

    /**
     * Returns the absolute slot index of the slot element under the point, or -1 outside a visible
     * body. It refreshes the fragment first so the hit test uses the current page.
     */
    private int slotAt(double x, double y) {
        if (!bodyVisible() || !layout.body().contains(x, y)) return -1;
        prepareCells();
        Element element = cells.hit(x, y);
        return element instanceof SlotElement slot ? slot.index() : -1;
    }

    private boolean inputLocked() {
        return screen.drawers().pending(edge()) || inventoryPending();
    }

    /**
     * Calling removed() releases the fragment; nulling cellPage and cellSource forces the next
     * prepareCells to build a new one.
     */
    private void discardCells() {
        if (cells != null) cells.removed();
        cells = null; inventory = null; cellPage = null; cellSource = null;
    }

    /**
     * Returns false and drops the fragment when the body is hidden, so callers never forward input
     * to a stale page.
     */
    private boolean readyCells() {
        layout();
        if (!bodyVisible()) {
            discardCells();
            return false;
        }
        prepareCells();
        return true;
    }

    /**
     * The selection button and the page arrows are excluded because click() handles them itself.
     */
    private boolean cellInputArea(double x, double y) {
        return layout.body().contains(x, y) && !layout.selection().contains(x, y)
                && !layout.previous().contains(x, y) && !layout.next().contains(x, y);
    }

    private boolean inventoryPending() {
        return screen.getMenu().components().pendingInventory();
    }

    /**
     * && binds before ||: true for a point outside the screen's panel that is not on any drawer
     * tab, or for any point over a native slot.
     */
    private boolean inventoryTarget(double x, double y) {
        return !screen.drawers().tabContains(x, y)
                        && screen.hasClickedOutside(x, y, screen.guiLeft(), screen.guiTop(), 0)
                || screen.nativeSlotAt(x, y, false) != null;
    }

    private int playerSlotAt(double x, double y) {
        return menu.targets().playerTarget(screen.nativeSlotAt(x, y));
    }

    /**
     * Also clears lastClickSlot, so a double click cannot join a click from before the cancel;
     * elementButton is left alone.
     */
    void cancelGesture() {
        dragButton = -1;
        dragSlots.clear();
        dragStack = ItemStack.EMPTY;
        collectQueued = false;
        lastClickSlot = -1;
    }

    /**
     * A drag stays valid only while the state revision, the body bounds and the carried stack all
     * match what beginDrag recorded.
     */
    private boolean gestureValid() {
        return bodyVisible() && !inputLocked() && menu.state().revision() == dragRevision
                && layout.body().equals(dragBody)
                && ItemStack.matches(screen.getMenu().getCarried(), dragStack);
    }

    /**
     * A slot is added only if it is a valid target, the cap is not reached, it is empty or holds
     * the same item, it is not full, and fewer slots are chosen than items carried. Carrying 3
     * items, only the first 3 qualifying slots are taken.
     */
    private void addDragSlot(int slot) {
        if (!menu.targets().contains(slot) || dragSlots.size() >= menu.targets().maxTargets()) return;
        var stored = menu.targets().contents(slot);
        if ((stored.isEmpty() || ItemStack.isSameItemSameComponents(stored, dragStack))
                && stored.getCount() < dragStack.getMaxStackSize() && dragSlots.size() < dragStack.getCount()) {
            dragSlots.add(slot);
        }
    }

    /**
     * Snapshots the revision, body and a copy of the carried stack for gestureValid, and adds the
     * starting slot; nothing is sent until release.
     */
    private void beginDrag(int slot, int button) {
        dragButton = button;
        firstSlot = slot;
        dragRevision = menu.state().revision();
        dragBody = layout.body();
        dragStack = screen.getMenu().getCarried().copy();
        dragSlots.clear();
        addDragSlot(slot);
        handledPress = true;
    }

    /**
     * Returns early, leaving collectQueued set, while input is locked. The request goes out only
     * for the same container, a slot still on this page and an unchanged carried item: with offset
     * 20 and 10 entries, slots 20 to 29 qualify.
     */
    private void collect() {
        if (inputLocked()) return;
        collectQueued = false;
        var state = menu.state();
        if (bodyVisible() && state.keys().get(state.selected()).equals(lastSource)
                && lastClickSlot >= state.offset()
                && lastClickSlot < state.offset() + state.contents().size()
                && ItemStack.isSameItemSameComponents(screen.getMenu().getCarried(), lastClickStack)) {
            send(8, lastClickSlot, state.pageSize());
        }
    }

    /** Creates a drawer backed by either the curios or the backpack menu component. */
    public ContainerDrawer(MachineScreen screen, DrawerDefinition definition, boolean equipment) {
        // An empty icon painter and a fallback colour are passed up because iconSprite() and
        // colour() give the real values once containers exist.
        super(screen, definition, (g, x, y) -> { }, 0xC5AA7B);
        menu = equipment
                ? screen.getMenu().components().get(BuiltinMenuComponents.CURIOS)
                : screen.getMenu().components().get(BuiltinMenuComponents.BACKPACK);
    }

    @Override public boolean available() { return !menu.state().icons().isEmpty(); }

    /**
     * With no containers the cell count is 0, which avoids indexing an empty sizes list.
     */
    private void layout() {
        int cells = available() ? menu.state().sizes().get(menu.state().selected()) : 0;
        layout = ContainerDrawerLayout.of(screen.panelBounds(), screen.drawerBottom(), cells,
                allocatedTabBounds(), menu.policy().layout(), edge(), screen.width);
    }

    /** Resolves and returns the tab, body, cell, and navigation geometry. */
    public ContainerDrawerLayout contentLayout() { layout(); return layout; }

    private boolean bodyVisible() { return available() && menu.state().open() && layout.pageSize() > 0; }

    /**
     * Sends a drawer action: 0 toggle, 1 select container, 2 page, 3 slot click, 4 shift slot click,
     * 5 deposit from the player inventory, 7 drag distribute, 8 collect, 9 hotbar swap.
     */
    private void send(int action, int argument, int pageSize) {
        // Nothing happens if the menu forbids the action or yields no request. Before sending, the
        // selection is remembered: a toggle on an open drawer stores the closed state, while an
        // opening toggle, a select (argument is the new index) or a page (argument is the new
        // offset) stores the target key and offset.
        if (!menu.allows(action)) return;
        menu.request(action, argument, pageSize).ifPresent(request -> {
            var state = menu.state();
            if (!state.keys().isEmpty()) {
                if (action == 0 && state.open()) remember(false, selection());
                else if ((action == 0 || action == 1 || action == 2)) {
                    int selected = action == 1 ? argument : state.selected();
                    remember(true, new Selection(state.keys().get(selected),
                            action == 2 ? argument : state.offset()));
                }
            }
            PacketDistributor.sendToServer(request);
        });
    }

    /** Cancels any gesture and closes an open browser. */
    @Override
    public void close() {
        cancelGesture();
        if (cells != null) cells.cancelInteraction();
        // The toggle is skipped while a request is pending, so a close is not sent twice.
        if (menu.state().open() && !menu.pending())
            menu.request(0, 0, menu.state().pageSize())
                    .ifPresent(PacketDistributor::sendToServer);
    }

    /**
     * With the body hidden only the tab is excluded; with it shown, the rail and body are.
     */
    @Override public List<Rect> exclusions() {
        layout();
        if (!available()) return List.of();
        return bodyVisible() ? List.of(layout.rail(), layout.body()) : List.of(layout.tab());
    }

    @Override public boolean contains(double x, double y) {
        layout();
        return available() && (layout.tab().contains(x, y)
                || bodyVisible() && (layout.body().contains(x, y) || layout.rail().contains(x, y)));
    }
    @Override public boolean tabContains(double x, double y) { layout(); return available() && layout.tab().contains(x, y); }

    /** The active container presentation. */
    protected EquippedContainers.Presentation presentation() { return menu.state().presentations().get(menu.state().selected()); }
    /** Gesture instructions appended to the tab tooltip. */
    protected List<Component> gestureInstructions() {
        return presentation().gestureRows();
    }
    private Component title() { return presentation().title(); }
    @Override public int colour() { return available() ? presentation().colour() : super.colour(); }
    @Override public IconSprite iconSprite() {
        if (!available()) return super.iconSprite();
        // An atlas icon from the presentation wins; otherwise the selected container's item icon
        // is used, copied on each draw.
        return presentation().icon().map(IconSprite::atlas)
                .orElseGet(() -> IconSprite.item(() -> menu.state().icons().get(menu.state().selected()).copy()));
    }

    /** Creates the page element; subclasses may supply their own. */
    protected ContainerInventoryElement createInventory(ContainerInventoryElement.Page page) {
        return new ContainerInventoryElement(page);
    }

    /**
     * Cell rectangles are shifted to be relative to the body origin. Only min(contents, page size)
     * cells are built, and non-empty descriptions must hold at least that many entries for subList
     * to succeed.
     */
    private void prepareCells() {
        var state = menu.state();
        int visible = Math.min(state.contents().size(), layout.pageSize());
        var slots = new ArrayList<Rect>();
        for (int index = 0; index < visible; index += 1) {
            slots.add(layout.cell(index).offset(-layout.body().x(), -layout.body().y()));
        }
        var descriptions = state.descriptions().isEmpty() ? List.<EquippedContainers.SlotInfo>of()
                : state.descriptions().subList(0, visible);
        var page = new ContainerInventoryElement.Page(state.offset(), layout.body().width(), layout.body().height(),
                slots, descriptions, presentation());
        var source = state.keys().get(state.selected());
        // Relies on the page record's equality, so any change in offset, size, cells, descriptions
        // or presentation rebuilds the fragment.
        if (!page.equals(cellPage) || !source.equals(cellSource)) {
            if (cells != null) cells.removed();
            cellPage = page;
            cellSource = source;
            inventory = Objects.requireNonNull(createInventory(page));
            cells = new ElementFragment(inventory, page.width(), new ElementFragment.Host() {
                @Override public ResourceLocation screenId() {
                    return ResourceLocation.parse("mmdlib:container_drawer");
                }
                @Override public ItemStack contents(SlotElement slot) {
                    // Slot indices are absolute; subtracting the offset gives the list index, so
                    // slot 43 at offset 40 reads entry 3, and indices outside the list read as
                    // empty.
                    int index = slot.index() - menu.state().offset();
                    return index < 0 || index >= menu.state().contents().size()
                            ? ItemStack.EMPTY : menu.state().contents().get(index).copy();
                }
                @Override public Object value(Element element, boolean dynamic) {
                    return inventory.drawerValue(element, dynamic,
                            element instanceof SlotElement slot ? contents(slot) : ItemStack.EMPTY,
                            element instanceof SlotElement slot && dragButton >= 0
                                    && dragSlots.contains(slot.index()));
                }
                @Override public Rect hitBounds(Element element, Rect bounds) {
                    return element instanceof SlotElement slot ? slot.cellHitBounds(bounds) : bounds;
                }
                @Override public boolean inputEnabled() { return !inputLocked(); }
                @Override public boolean visible(Element element) { return bodyVisible(); }
                @Override public boolean pending(Element element) { return inputLocked(); }
                @Override public ItemStack carried() {
                    return screen.getMenu().getCarried().copy();
                }
            });
        }
        if (cellRevision != state.revision()) {
            cells.cancelInteraction();
            cellRevision = state.revision();
        }
        // Placed on every call so the fragment follows the body when the panel moves.
        cells.place(layout.body().x(), layout.body().y(), layout.body());
    }

    /** Tooltip rows for the slot under a content-area point. */
    public List<Component> cellTooltip(int mouseX, int mouseY) {
        layout();
        int slot = slotAt(mouseX, mouseY);
        if (slot < 0) return List.of();
        var element = inventory.slots().stream().filter(item -> item.index() == slot).findFirst().orElseThrow();
        var stack = menu.state().contents().get(slot - menu.state().offset()).copy();
        var prepared = cells.tooltip(element, mouseX, mouseY);
        return stack.isEmpty() ? prepared : NativeSlotRenderer.itemTooltip(element, stack,
                Screen.getTooltipFromItem(Minecraft.getInstance(), stack), prepared);
    }

    @Override public void removed() { discardCells(); elementButton = -1; cancelGesture(); }
    @Override public void tick() { if (readyCells()) cells.tick(); }
    @Override public Rect tabBounds() { layout(); return layout.tab(); }
    @Override public boolean open() { return menu.state().open(); }
    @Override public boolean pending() { return menu.pending(); }
    @Override public void resized() { if (cells != null) cells.cancelInteraction(); cancelGesture(); }

    /**
     * Without containers an empty selection is returned, so nothing is indexed in empty lists.
     */
    @Override public Selection selection() {
        var state = menu.state();
        return state.keys().isEmpty() ? new Selection()
                : new Selection(state.keys().get(state.selected()), state.offset());
    }

    /**
     * Applies a saved selection one request at a time: open, then select, then page, returning
     * false after each request so it is called again once state arrives. True means done or not
     * applicable: no player inventory on the screen, or an unknown key.
     */
    @Override public boolean restore(Selection target) {
        if (!screen.getMenu().bound.screen().playerInventory()) return true;
        var state = menu.state();
        if (state.keys().isEmpty() || pending()) return false;
        int selected = state.keys().indexOf(target.key());
        if (selected < 0) return true;
        if (!state.open()) {
            menu.request(0, 0, state.pageSize())
                    .ifPresent(PacketDistributor::sendToServer);
            return false;
        }
        if (state.selected() != selected) {
            menu.request(1, selected, state.pageSize())
                    .ifPresent(PacketDistributor::sendToServer);
            return false;
        }
        // Clamps the offset to the last slot and rounds down to a page start: offset 37, size 30,
        // page size 12 gives min(37, 29) = 29, then 29 / 12 * 12 = 24.
        int page = Math.min(target.offset(), Math.max(0, state.sizes().get(selected) - 1))
                / state.pageSize() * state.pageSize();
        if (state.offset() != page)
            menu.request(2, page, state.pageSize())
                    .ifPresent(PacketDistributor::sendToServer);
        activated();
        return true;
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY) {
        layout();
        this.mouseX = mouseX; this.mouseY = mouseY;
        if (!available()) { discardCells(); return; }
        var state = menu.state();
        drawFrame(g, layout.tab(), layout.body(), bodyVisible());
        // An invalid drag is dropped each frame, not only on the next mouse event.
        if (dragButton >= 0 && !gestureValid()) cancelGesture();
        if (collectQueued) collect();
        if (!bodyVisible()) { discardCells(); return; }
        // When the layout fits a different page size than the server used, the current offset is
        // re-requested with the new size; body clicks are ignored until they agree.
        if (layout.pageSize() != state.pageSize() && !menu.pending()) send(2, state.offset(), layout.pageSize());
        var font = Minecraft.getInstance().font;
        var b = layout.body();
        iconSprite().draw(g, b.x() + 4, b.y() + 3);
        // The title is drawn only in bodies wider than 45 and is clipped to width - 28, because it
        // starts 24 pixels in after the icon.
        if (b.width() > 45) g.drawString(font, font.plainSubstrByWidth(title().getString(), b.width() - 28), b.x() + 24, b.y() + 7, 0xFF404040, false);
        prepareCells();
        cells.render(g, mouseX, mouseY);
        var previous = layout.previous(); var next = layout.next();
        // Arrows are greyed when no earlier or later page exists.
        g.drawString(font, "<", previous.x() + 3, previous.y() + 3, state.offset() > 0 ? 0xFF404040 : 0xFF999999, false);
        g.drawString(font, ">", next.x() + 3, next.y() + 3,
                state.offset() + state.pageSize() < state.sizes().get(state.selected()) ? 0xFF404040 : 0xFF999999, false);
        if (b.width() >= 70) {
            // Page number over page count, with the count rounded up: offset 24, page size 12,
            // size 30 gives 24/12+1 = 3 and (30+11)/12 = 3, so "3/3".
            String label = state.offset() / state.pageSize() + 1 + "/"
                    + (state.sizes().get(state.selected()) + state.pageSize() - 1) / state.pageSize();
            g.drawString(font, label, b.x() + (b.width() - font.width(label)) / 2, previous.y() + 3, 0xFF404040, false);
        }
    }

    /**
     * Checks in order: tab, hovered slot, header strip above the first cell row, then the
     * selection button.
     */
    @Override public void tooltip(GuiGraphics g, int mouseX, int mouseY) {
        if (!contains(mouseX, mouseY)) return;
        var font = Minecraft.getInstance().font;
        var state = menu.state();
        if (layout.tab().contains(mouseX, mouseY)) {
            var tooltip = new ArrayList<Component>();
            tooltip.add(title());
            tooltip.addAll(presentation().tabRows());
            if (state.open()) tooltip.addAll(presentation().openRows());
            tooltip.addAll(gestureInstructions());
            // A page size of 0 means the layout has no room for cells, and the tab says so.
            if (layout.pageSize() == 0) tooltip.add(Component.translatable("screen.mmdlib.container.room"));
            g.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        } else if (bodyVisible()) {
            int slot = slotAt(mouseX, mouseY);
            if (slot >= 0) {
                var prepared = cellTooltip(mouseX, mouseY);
                var stack = state.contents().get(slot - state.offset()).copy();
                if (!prepared.isEmpty()) g.renderTooltip(font, prepared, stack.getTooltipImage(), stack, mouseX, mouseY);
            } else if (!presentation().headerRows().isEmpty()
                    && mouseY < layout.body().y() + menu.policy().layout().cellY()) {
                var tooltip = new ArrayList<Component>();
                tooltip.add(title());
                tooltip.addAll(presentation().headerRows());
                g.renderComponentTooltip(font, tooltip, mouseX, mouseY);
            } else if (layout.selection().contains(mouseX, mouseY)) {
                g.renderComponentTooltip(font, List.of(state.icons().get(state.selected()).getHoverName(),
                        Component.translatable(state.icons().size() > 1 ? "screen.mmdlib.container.select" : "screen.mmdlib.container.store")), mouseX, mouseY);
            }
        }
    }

    /**
     * Order of handling: fragment elements, double-click collect, input lock, tab toggle, drag
     * start, rail, body buttons and slots, then shift-click deposit from the player inventory.
     */
    @Override public boolean click(double x, double y, int button) {
        layout();
        mouseX = (int) x; mouseY = (int) y;
        int slot = slotAt(x, y);
        long now = Util.getMillis();
        if (readyCells() && !inputLocked() && dragButton < 0) {
            // Once a fragment interaction has started, later clicks go to the fragment even
            // outside the cell area.
            if (elementButton >= 0 || cellInputArea(x, y)) {
                if (cells.click(x, y, button)) {
                    cancelGesture();
                    if (elementButton < 0) elementButton = button;
                    handledPress = true;
                    return true;
                }
            } else cells.cancelInteraction();
        }
        // A second unshifted left click on the same slot within 250 ms queues a collect; zeroing
        // lastClickTime stops a third click from counting again.
        if (menu.allows(8) && button == 0 && slot >= 0
                && slot == lastClickSlot && now - lastClickTime < 250 && !Screen.hasShiftDown()) {
            collectQueued = true; handledPress = true; collect(); lastClickTime = 0; return true;
        }
        if (inputLocked()) {
            // While locked, clicks on the drawer, and on inventory targets while an inventory
            // request is pending, are swallowed so they cannot act on outdated state.
            boolean accepted = contains(x, y) || inventoryPending() && inventoryTarget(x, y);
            return handledPress = accepted;
        }
        if (!available()) return false;
        var state = menu.state();
        if (layout.tab().contains(x, y)) {
            handledPress = true;
            // activated() runs only when opening; the toggle is sent either way.
            if (button == 0) { if (!state.open()) activated(); send(0, 0, state.pageSize()); }
            return true;
        }
        if (!bodyVisible()) return false;
        // Left or right press over a slot while holding a stack and not shifting starts a drag;
        // release decides what to send.
        if (menu.allows(7) && button >= 0 && button <= 1
                && !Screen.hasShiftDown() && !screen.getMenu().getCarried().isEmpty()
                && slot >= 0) {
            beginDrag(slot, button);
            return true;
        }
        // The rail consumes clicks except where another drawer's tab overlaps it.
        if (layout.rail().contains(x, y) && !screen.drawers().tabContains(x, y))
            return handledPress = true;
        if (bodyVisible() && layout.body().contains(x, y)) {
            handledPress = true;
            if (button < 0 || button > 1) return true;
            if (layout.pageSize() != state.pageSize()) return true;
            if (layout.selection().contains(x, y)) {
                // Cycles to the next container and wraps: with 3 containers and index 2 selected,
                // it selects 0.
                if (state.icons().size() > 1)
                    send(1, (state.selected() + 1) % state.icons().size(), state.pageSize());
            } else if (layout.previous().contains(x, y)) page(-1);
            else if (layout.next().contains(x, y)) page(1);
            else {
                // Only cells holding an entry match; a point over an unused cell still consumes
                // the click.
                for (int index = 0; index < Math.min(state.contents().size(), layout.pageSize()); index += 1) {
                    if (state.offset() + index == slot) {
                        // An unshifted left click records the slot for double-click collect; any
                        // other click clears it. The argument is slot * 2 + button, so a right
                        // click on slot 13 sends 27.
                        if (menu.allows(8) && button == 0
                                && !Screen.hasShiftDown()) {
                            lastClickSlot = state.offset() + index;
                            lastClickTime = now;
                            lastClickStack = state.contents().get(index).copy();
                            lastSource = state.keys().get(state.selected());
                        } else lastClickSlot = -1;
                        // The argument packs the slot and the mouse button together.
                        send(Screen.hasShiftDown() ? 4 : 3, (state.offset() + index) * 2 + button, state.pageSize());
                        return true;
                    }
                }
            }
            return true;
        }
        // Shift left click on a player slot sends a deposit, mapped through the targets to a
        // player inventory index.
        if (button == 0 && Screen.hasShiftDown() && menu.allows(5)) {
            var playerSlot = playerSlotAt(x, y);
            if (playerSlot >= 0) {
                send(5, menu.targets().playerIndex(playerSlot), state.pageSize());
                return handledPress = true;
            }
        }
        return false;
    }

    /**
     * Moves by whole pages, clamped at 0, and skips offsets past the container's end: size 30,
     * page size 12, offset 24 forward gives 36, which is ignored.
     */
    private void page(int delta) {
        var state = menu.state();
        int offset = Math.max(0, state.offset() + delta * state.pageSize());
        if (offset < state.sizes().get(state.selected()) && offset != state.offset())
            send(2, offset, state.pageSize());
    }

    /**
     * The fragment gets the scroll first; otherwise a negative amount turns to the next page.
     * Scrolling over an open drawer is consumed even while locked.
     */
    @Override public boolean scroll(double x, double y, double scroll) {
        if (contains(x, y) && menu.state().open()) {
            if (readyCells() && !inputLocked() && dragButton < 0 && cells.scroll(x, y, scroll)) return true;
            if (!inputLocked() && scroll != 0) page(scroll < 0 ? 1 : -1);
            return true;
        }
        return false;
    }

    /**
     * Key 256 is GLFW's Escape: it first cancels a drag, then closes an open drawer, and is
     * otherwise left unconsumed. A hotbar key over a hovered slot requests a swap with that hotbar
     * index and slot.
     */
    @Override public boolean key(int key, int scan, int modifiers) {
        layout();
        if (key == 256 && dragButton >= 0) { cancelGesture(); return true; }
        if (readyCells() && !inputLocked() && dragButton < 0 && cells.key(key, scan, modifiers)) return true;
        if (menu.allows(9) && bodyVisible() && !inputLocked()) {
            int slot = slotAt(mouseX, mouseY);
            if (slot >= 0) {
                for (int index = 0; index < Minecraft.getInstance().options.keyHotbarSlots.length; index += 1) {
                    if (Minecraft.getInstance().options.keyHotbarSlots[index].matches(key, scan)) {
                        cancelGesture();
                        menu.request(9, index, menu.state().pageSize(), List.of(slot))
                                .ifPresent(PacketDistributor::sendToServer);
                        return true;
                    }
                }
            }
        }
        if (key == 256 && menu.state().open()) {
            send(0, 0, menu.state().pageSize());
            return true;
        }
        if (key == 256) return false;
        // Drop and hotbar keys are swallowed while an inventory request is pending.
        if (inventoryPending() && (Minecraft.getInstance().options.keyDrop.matches(key, scan)
                || Arrays.stream(Minecraft.getInstance().options.keyHotbarSlots).anyMatch(slot -> slot.matches(key, scan)))) return true;
        // Other keys are consumed over the drawer, except the inventory key, which is left to the
        // screen.
        return contains(mouseX, mouseY) && !Minecraft.getInstance().options.keyInventory.matches(key, scan);
    }

    @Override public boolean character(char character, int modifiers) {
        return readyCells() && !inputLocked() && dragButton < 0 && cells.character(character, modifiers);
    }

    @Override
    public boolean keyReleased(int key, int scan, int modifiers) {
        return readyCells() && !inputLocked() && dragButton < 0 && cells.keyReleased(key, scan, modifiers);
    }

    @Override public void mouseMoved(double x, double y) {
        mouseX = (int) x; mouseY = (int) y;
        if (readyCells() && !inputLocked() && dragButton < 0) cells.mouseMoved(x, y);
    }

    /**
     * Fragment interactions take precedence; during a drag, the slot under the pointer, or else a
     * player inventory target, is offered to addDragSlot, and a different button or invalid state
     * cancels it.
     */
    @Override public boolean drag(double x, double y, int button, double dragX, double dragY) {
        layout();
        if (elementButton >= 0) {
            if (readyCells() && !inputLocked()) cells.drag(x, y, button, dragX, dragY);
            return true;
        }
        if (dragButton >= 0) {
            if (gestureValid() && button == dragButton) {
                int slot = slotAt(x, y);
                addDragSlot(slot >= 0 ? slot : playerSlotAt(x, y));
            } else cancelGesture();
            return true;
        }
        return handledPress;
    }

    /**
     * A fragment interaction ends only on release of the button that started it. A drag over more
     * than one slot sends a distribute request; a single-slot drag released over its first slot
     * becomes a plain click, and any other release sends nothing.
     */
    @Override public boolean release(double x, double y, int button) {
        if (elementButton >= 0) {
            if (readyCells() && !inputLocked()) cells.release(x, y, button);
            if (button == elementButton) { elementButton = -1; handledPress = false; }
            return true;
        }
        boolean pressed = handledPress;
        handledPress = false;
        layout();
        if (dragButton >= 0) {
            if (gestureValid() && button == dragButton) {
                if (dragSlots.size() > 1)
                    menu.request(7, button, menu.state().pageSize(), List.copyOf(dragSlots))
                            .ifPresent(PacketDistributor::sendToServer);
                else if (slotAt(x, y) == firstSlot)
                    send(3, firstSlot * 2 + button, menu.state().pageSize());
            }
            cancelGesture();
            return true;
        }
        return pressed;
    }
}
