/*
 * Client-side drawer for a machine's automation menu, where the player picks a resource group and
 * edits that group's face modes, addon module and filter slots, and the active filter's editor.
 * The constructor turns the menu's inventory groups into element associations, and from them
 * builds the highlight lists, per-element colours and the row order used by the selector, colour
 * bar and keyboard. layout() recomputes every rectangle from model state, rebuilding the filter
 * editor and addon-slot fragment when their inputs change. The render and input entry points call
 * it first, so hit tests use current geometry. Selection, face modes and editor state change only
 * by sending named commands through the model and reading the result back, while tooltips are
 * collected during render() and shown by tooltip().
 */
package zone.moddev.mc.lib.gui.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.api.automation.AddonCapabilities;
import zone.moddev.mc.lib.api.automation.FilterControl;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.layout.AutomationLayout;
import zone.moddev.mc.lib.gui.layout.GroupHighlights;
import zone.moddev.mc.lib.gui.layout.GroupOrder;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.SideDrawerLayout;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.ElementGroup;
import zone.moddev.mc.lib.gui.model.containers.PlayerInventoryElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.AutomationMenu;
import zone.moddev.mc.lib.gui.runtime.component.BuiltinMenuComponents;
import zone.moddev.mc.lib.gui.runtime.component.ServerTooltips;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;

/**
 * Native rail that edits every declared resource group from one drawer.
 */
public final class SideConfigDrawer extends Drawer {
    /**
     * Used only by nativeTooltip, to merge vanilla item tooltips with the fragment's tooltip
     * lines.
     */
    private final NativeSlotRenderer nativeSlots = new NativeSlotRenderer();
    /**
     * Fragment that draws the selected group's addon slots; null while the drawer is closed or
     * addons are disabled, with slotGroup holding the group it was built for, or -1 when there is
     * none.
     */
    private ElementFragment slots;
    private int slotGroup = -1;
    /**
     * Side-config drawer geometry.
     */
    public static final int WIDTH = 112, RAIL = 22;

    private final AutomationMenu model;
    private final Minecraft mc = Minecraft.getInstance();
    private final FaceConfigRenderer faces = new FaceConfigRenderer();
    /**
     * Group indices in the order GroupOrder returns their ids; selector rows, colour bar entries
     * and arrow-key cycling all go through this list, so a row number is not a group index.
     */
    private final List<Integer> displayOrder;
    /**
     * Maps a group id to the elements emphasised when that group is hovered or selected; read by
     * highlight().
     */
    private final Map<String, List<Element>> groupHighlights;
    /**
     * Keyed by element identity, not equality; each element maps to the colour of its first
     * associated group that is a declared inventory group.
     */
    private final Map<Element, Integer> groupColours = new IdentityHashMap<>();
    private final ColourButtonBar<Integer> colourBar;
    /**
     * verticalOffset is the first displayOrder row shown in the selector, editorScroll is the
     * editor's scroll in pixels, and keyboardGroup is the group index that the arrow keys move
     * from.
     */
    private int verticalOffset, editorScroll, keyboardGroup;

    // The editor is rebuilt when this key changes.
    private String editorKey = "";
    /**
     * Control tree the current editor was built from, compared with a fresh tree to decide whether
     * a revision-only change can keep the editor.
     */
    private FilterControl root;
    private ElementFragment editor;

    // Tooltip and interaction layout from the latest pass.
    private Component tooltip;
    private List<Component> faceTooltip = List.of();
    /**
     * All four are recomputed by layout(); area is null whenever there is no room or no open
     * module for the filter editor.
     */
    private Rect body, tab, selector, area;
    /**
     * Lets layout() notice a new selection, so the selector scrolls to it only once per change and
     * keyboardGroup follows it.
     */
    private int lastSelected = -1;
    /**
     * Set by F6 and cleared by every click; only while it is set do the arrow and Enter keys drive
     * group selection.
     */
    private boolean selectorFocused;

    public SideConfigDrawer(MachineScreen screen, DrawerDefinition drawer) {
        super(screen,
                drawer,
                IconSprite.gui(ResourceLocation.parse("mmdlib:icon_side_config")),
                8494018);
        // Every group lookup, command and mode query in this drawer goes through this automation
        // component.
        model = screen.getMenu().components().get(BuiltinMenuComponents.AUTOMATION);
        var groups = model.inventory.groups();
        // Each inventory group is wrapped as an ElementGroup with its id, highlights and typed
        // members, so GroupHighlights, GroupOrder and associatedGroups can resolve elements
        // against it.
        var associations = groups.stream()
                .map(group -> new ElementGroup(
                        group.id(), group.highlights(), Optional.of(new ElementGroup.Members(
                                group.type().id(), group.inventory(), group.members()))))
                .toList();
        // Id to list index; if two groups share an id, the later index wins.
        var groupIds = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < groups.size(); i++) {
            groupIds.put(groups.get(i).id(), i);
        }
        var definition = screen.getMenu().bound.screen();
        groupHighlights = GroupHighlights.of(definition, associations);
        // Only the first associated id that is a declared group colours an element; elements with
        // no such group get no entry and groupColour returns empty for them.
        for (var element : definition.elements()) {
            element.associatedGroups(definition, associations).stream()
                    .filter(groupIds::containsKey)
                    .findFirst()
                    .ifPresent(id -> groupColours.put(
                            element,
                            groups.get(groupIds.get(id)).colour()));
        }
        // GroupOrder yields group ids, which are mapped back to indices; for example, ids ordered
        // [b, a] with a at index 0 and b at index 1 give displayOrder [1, 0].
        displayOrder = GroupOrder.of(
                        definition,
                        associations.stream()
                                .map(ElementGroup::id)
                                .toList(),
                        element -> element.associatedGroups(
                                definition,
                                associations))
                .stream()
                .map(groupIds::get)
                .toList();
        // Bar entries follow displayOrder, and a click on an entry selects its group through
        // send(), so the selection is remembered as well.
        colourBar = new ColourButtonBar<>(displayOrder.stream()
                .map(index -> new ColourButtonBar.Entry<>(index, groups.get(index).colour()))
                .toList(), index -> send("select", index, -1, "", 0, ""));
    }

    // Sends a menu action and records the drawer selection when it opens or closes.
    private boolean send(String command, int group, int element, String mode, int entry, String text) {
        // A refused command returns false and records nothing; remembering happens only after the
        // model accepts it.
        if (!model.send(command, group, element, mode, entry, text)) return false;
        // Close stores the current selection as closed, while select marks the drawer active and
        // stores the chosen group's id, so send("select", 2, ...) records a Selection of group 2's
        // id with 0.
        if (command.equals("close")) {
            remember(false, selection());
        } else if (command.equals("select")) {
            activated();
            remember(true, new Selection(model.inventory.group(group).id(), 0));
        }
        return true;
    }

    // Colour of the resource group an element belongs to, if any.
    @Override public Optional<Integer> groupColour(Element element) {
        return Optional.ofNullable(groupColours.get(element));
    }

    private Rect panel() {
        return screen.panelBounds();
    }

    /**
     * AutomationLayout gives face rects relative to the body; they are shifted into screen
     * coordinates here, as are the slot and toggle rects below.
     */
    private Rect face(int index) {
        return AutomationLayout.face(index).offset(body.x(), body.y());
    }

    private Rect filterToggle(int module) {
        return model.inventoryView(model.selected())
                .filterToggleBounds(module)
                .offset(body.x(), body.y());
    }

    private Rect module(int index) {
        return model.inventoryView(model.selected())
                .drawerSlotBounds(index)
                .offset(body.x(), body.y());
    }

    /**
     * Filter i sits at drawer slot 4 + i, after module slots 0 to 3, so filter(0) is drawer slot
     * 4.
     */
    private Rect filter(int index) {
        return model.inventoryView(model.selected())
                .drawerSlotBounds(4 + index)
                .offset(body.x(), body.y());
    }

    /**
     * Total number of groups, not the number of selector rows that fit.
     */
    private int count() {
        return model.inventory.groups().size();
    }

    /**
     * Main layout update.
     */
    public void layout() {
        var panel = panel();
        // Calls the superclass version directly, because this class's tabBounds() runs layout()
        // and would recurse.
        tab = super.tabBounds();
        // Runs before the height maths because the editor's height decides how tall the body must
        // be.
        syncEditor();
        // filters is true when any of the four filter slots is visible, and engaged when a visible
        // one holds an item; both change the inventory view's content height.
        boolean filters = false, engaged = false;
        for (int i = 0; i < 4; i++) {
            boolean visible = model.slotVisible(model.selected(), 4 + i);
            filters |= visible;
            engaged |= visible && !model.filter(model.selected(), i).isEmpty();
        }
        // Without addons only the face grid is shown, so the content ends 4 pixels below the
        // bottom face.
        int automatedContent = model.addonsEnabled()
                ? model.inventoryView(model.selected()).contentHeight(filters, engaged)
                : AutomationLayout.face(RelativeFace.BOTTOM.ordinal()).bottom() + 4;
        // The selector needs 16 pixels of padding plus 16 per row, for at most 8 rows: 5 groups
        // need 96 and 12 groups need 144.
        int minimum = Math.max(automatedContent, 16 + Math.min(count(), 8) * 16);
        // The editor height plus an 8-pixel margin, or 18 plus 8 when no editor could be built.
        int editorHeight = (editor == null ? 18 : editor.height()) + 8;
        // With an open module, the editor starts 123 pixels down and needs a 4-pixel gap below, so
        // a 40-pixel editor asks for max(minimum, 123 + 48 + 4 = 175).
        int top = model.open() && model.editor() >= 0
                ? Math.max(minimum, 123 + editorHeight + 4)
                : minimum;
        // The screen can clamp the body, so later steps use body.height() rather than top.
        body = contentBounds(WIDTH, top, SideDrawerLayout.HeightLimit.SCREEN);
        // Reports the body's offset from the panel to the model.
        model.position(body.x() - panel.x(), body.y() - panel.y());
        // Placed after body is known, because syncSlots positions the fragment at the new body
        // origin.
        syncSlots();
        // Rows that fit, capped at 8 and at the group count and never below 1; 12 groups in a
        // 100-pixel body give (min(144, 100) - 16) / 16 = 5 rows.
        int visible = Math.max(1, Math.min(Math.min(count(), 8), (Math.min(minimum, body.height()) - 16) / 16));
        selector = new Rect(body.x() + 5, body.y() + 8, 14, visible * 16);
        // The bar sits in the player inventory toolbar region, shifted to screen coordinates, or
        // gets null when the screen has no such region.
        colourBar.layout(screen.layout.region(PlayerInventoryElement.TOOLBAR)
                        .map(region -> region.offset(panel.x(), panel.y())).orElse(null),
                model.selected());
        // On a new selection the selector scrolls only if the row is off screen, and then brings
        // it in as the last visible row; row 9 with 5 rows at offset 0 moves the offset to 5,
        // showing rows 5 to 9.
        if (lastSelected != model.selected()) {
            int row = displayOrder.indexOf(model.selected());
            if (row < verticalOffset || row >= verticalOffset + visible) {
                verticalOffset = Math.max(0, row - visible + 1);
            }
            lastSelected = keyboardGroup = model.selected();
        }
        // Also corrects offsets pushed past the end by scroll(), which does not clamp.
        verticalOffset = Math.clamp(verticalOffset, 0, Math.max(0, count() - visible));
        // The editor gets an area only when a module is open and the body extends more than 127
        // pixels, with its height trimmed to leave 4 pixels at the bottom.
        area = model.open() && model.editor() >= 0 && body.height() > 127
                ? new Rect(body.x() + 24, body.y() + 123,
                WIDTH - 28, Math.min(editorHeight, body.height() - 123 - 4))
                : null;
        if (editor != null) {
            if (area == null) {
                // Without an area the editor is kept but placed with a 0×0 rect.
                editor.place(0, 0, new Rect(0, 0, 0, 0));
            } else {
                // The viewport is the area minus 4 pixels of padding at top and bottom; an editor
                // 100 tall in a 60-pixel area has a 52-pixel viewport and can scroll at most 48.
                int viewport = Math.max(0, area.height() - 8);
                editorScroll = Math.clamp(editorScroll, 0, Math.max(0, editor.height() - viewport));
                // The content moves up by editorScroll while the clip rect stays fixed on the
                // padded area.
                editor.place(area.x() + 6, area.y() + 4 - editorScroll, new Rect(
                        area.x() + 4, area.y() + 4, area.width() - 8, viewport));
            }
        }
    }

    private void syncSlots() {
        // The fragment is rebuilt only when the selected group changes, and the old one is removed
        // first; mounted is captured so every host callback keeps referring to the group the
        // fragment was built for.
        if (model.open() && model.addonsEnabled()) {
            int mounted = model.selected();
            if (slots == null || slotGroup != mounted) {
                if (slots != null) slots.removed();
                var inventory = model.inventoryView(mounted);
                slots = new ElementFragment(inventory, WIDTH, new ElementFragment.Host() {
                    @Override
                    public ResourceLocation screenId() {
                        return screen.getMenu().bound.screen().id();
                    }

                    @Override
                    public boolean visible(Element element) {
                        return model.visible(mounted, element);
                    }

                    @Override
                    public Object value(Element element, boolean alternate) {
                        return model.drawerValue(mounted, element, alternate);
                    }

                    @Override
                    public ItemStack contents(SlotElement slot) {
                        // The fragment gets a copy of the slot's stack, not the menu's live stack.
                        return screen.getMenu().slot(slot).getItem().copy();
                    }

                    @Override
                    public ItemStack hint(SlotElement slot) {
                        return screen.getMenu().slotHint(slot);
                    }

                    @Override
                    public SlotPlan reservation(SlotElement slot) {
                        return screen.getMenu().reservationPlan(screen.getMenu().slotIndex(slot));
                    }

                    @Override
                    public List<Component> serverTooltip(Element element) {
                        return screen.getMenu().components().requireCapability(ServerTooltips.class).lines(element);
                    }

                    @Override
                    public ItemStack carried() {
                        return screen.getMenu().getCarried().copy();
                    }
                });
                slotGroup = mounted;
            }
            // Re-placed on every layout so it follows body moves and resizes.
            slots.place(body.x(), body.y(), body);
            return;
        }
        // When closed or with addons disabled the fragment is torn down and slotGroup reset, so
        // the next open builds a fresh one.
        if (slots != null) slots.removed();
        slots = null;
        slotGroup = -1;
    }

    private void syncEditor() {
        int module = model.editor();
        int group = model.selected();
        // A negative module means no editor is open, and the empty stack is queried in that case.
        var descriptor = module < 0 ? net.minecraft.world.item.ItemStack.EMPTY
                : model.filter(group, module);
        var provider = descriptor.getCapability(AddonCapabilities.FILTER);
        // Key of group, module, generation, editor type and revision.
        var key = model.open() && provider != null
                ? group + "/" + module + "/" + model.generation(group, module) + "/"
                + provider.editorType(descriptor) + "/" + model.revision(group, module) : "";
        // Runs on every layout, so an unchanged key must return before any rebuild.
        if (key.equals(editorKey)) return;
        // Only the revision changed: keep the editor when the controls are unchanged.
        boolean sameType = !key.isEmpty() && !editorKey.isEmpty() && key.substring(0, key.lastIndexOf('/'))
                .equals(editorKey.substring(0, editorKey.lastIndexOf('/')));
        // sameType compares the keys without the final revision segment, so 0/1/3/t/7 against
        // 0/1/3/t/8 matches; the editor is kept only if the fresh controls equal root, and a
        // throwing provider falls through to a rebuild.
        if (sameType && root != null) {
            try {
                if (root.equals(provider.controls(descriptor))) {
                    editorKey = key;
                    return;
                }
            } catch (RuntimeException ignored) { }
        }
        // A replacement or collapse re-anchors to the start of the configuration.
        if (!sameType) editorScroll = 0;
        // The key is stored even when empty, so a closed drawer returns early on the next call
        // instead of rebuilding.
        if (editor != null) editor.removed();
        editor = null;
        editorKey = key;
        root = null;
        if (key.isEmpty()) return;
        try {
            // Kept for the revision comparison on the next key change.
            root = provider.controls(descriptor);
            // Edits are accepted only for control instances from this flattened list, with entry
            // in 0 to 255 and a payload of at most 256 characters; they are then sent as an edit
            // command carrying the control id in the mode argument.
            var controls = FilterControl.flatten(root);
            // Validate identity and bounds before crossing the menu boundary.
            FilterEdits edits = (control, entry, payload) -> controls.stream()
                    .anyMatch(candidate -> candidate == control)
                    && entry >= 0 && entry < 256 && payload.length()
                    <= 256 && send(
                    "edit", group, module, control.id(), entry, payload);
            // The editor is 72 wide; value() reads the configuration from the model's current
            // filter stack on every call, returning a copy, so it follows updates made elsewhere.
            editor = new ElementFragment(root, 72, new ElementFragment.Host() {
                @Override
                public ResourceLocation screenId() {
                    return screen.getMenu().bound.screen().id();
                }

                @Override
                public Object value(Element element, boolean alternate) {
                    return provider.configuration(model.filter(group, module)).copy();
                }

                @Override
                public boolean pending(Element element) {
                    return model.pending();
                }

                @Override
                public void hoverChanged(Element element, boolean hovered) {
                    ElementHover.dispatch(screen.getMenu(), element, hovered);
                }

                @Override
                public net.minecraft.world.item.ItemStack carried() {
                    return screen.getMenu().getCarried().copy();
                }

                @Override
                public <T> Optional<T> service(Class<T> type) {
                    // The only service offered is the edits validator, and only when the requested
                    // type is one it implements.
                    return type.isInstance(edits) ? Optional.of(type.cast(edits)) : Optional.empty();
                }
            });
        } catch (RuntimeException invalid) {
            // A provider that throws while building leaves no editor; drawEditor then shows a "?"
            // placeholder and the failure is logged.
            root = null;
            editor = null;
            MMDLib.LOGGER.warn("Invalid filter editor", invalid);
        }
    }

    private void swatch(GuiGraphics graphics, Rect rect, int group, int mouseX, int mouseY) {
        // The selected swatch gets a light 2-pixel border and the others a dark 1-pixel one; the
        // group colour is made opaque by setting the alpha byte.
        boolean selected = model.selected() == group && model.open();
        graphics.fill(
                rect.x(),
                rect.y(),
                rect.right(),
                rect.bottom(),
                selected ? 0xffeeeeee : 0xff555555);
        int inset = selected ? 2 : 1;
        graphics.fill(rect.x() + inset,
                rect.y() + inset,
                rect.right() - inset,
                rect.bottom() - inset,
                0xff000000 | model.inventory.group(group).colour());
        // Hovering a swatch names the group and outlines its elements right away, during the
        // swatch pass.
        if (rect.contains(mouseX, mouseY)) {
            tooltip = model.inventory.group(group).name();
            highlight(graphics, group);
        }
    }

    /**
     * Renders the drawer.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        // Tooltip state is rebuilt on every frame; later steps overwrite earlier ones, so the
        // editor's tooltip wins over a face tooltip.
        layout();
        tooltip = null;
        faceTooltip = List.of();
        drawFrame(graphics, tab, body, model.open());
        if (tab.contains(mouseX, mouseY))
            tooltip = Component.translatable("screen.mmdlib.automation.open");
        // Returns the hovered group index, or -1 when nothing is hovered.
        int hovered = colourBar.render(graphics, mouseX, mouseY, model.open()).orElse(-1);
        if (hovered >= 0) {
            tooltip = model.inventory.group(hovered).name();
            highlight(graphics, hovered);
        }
        // A closed drawer shows only its tab and the colour bar.
        if (!model.open()) return;
        // Divider between the selector column and the content, at the RAIL offset that click() and
        // scroll() also use.
        graphics.fill(body.x() + RAIL,
                body.y() + 5,
                body.x() + RAIL + 1,
                body.bottom() - 5,
                0xff526788);
        int visible = selector.height() / 16;
        for (int row = 0; row < visible && verticalOffset + row < count(); row++)
            swatch(graphics, new Rect(selector.x(), selector.y() + row * 16, 14, 14), displayOrder.get(
                    verticalOffset + row), mouseX, mouseY);
        // Arrows appear only when some groups are scrolled out of view; the top one points up and
        // the bottom one down, matching the click zones above and below the selector.
        if (count() > visible) {
            arrow(graphics,
                    new Rect(selector.x() + 3, body.y() + 1, 8, 6),
                    false,
                    true);
            arrow(graphics,
                    new Rect(selector.x() + 3, selector.bottom() + 1, 8, 6),
                    true,
                    true);
        }
        // Face indices double as RelativeFace ordinals in drawFace and click.
        for (int face = 0; face < 6; face++) drawFace(graphics, face, mouseX, mouseY);
        // Each visible filter gets a connector from its module slot and, when it holds an item, a
        // toggle whose arrow flips while its editor is open.
        for (int i = 0; model.addonsEnabled() && i < 4; i++) {
            if (!model.slotVisible(model.selected(), 4 + i)) continue;
            var rect = filter(i);
            graphics.fill(rect.x() + 6,
                    module(i).bottom(),
                    rect.x() + 7,
                    rect.y(),
                    0xff425878);
            if (!model.filter(model.selected(), i).isEmpty()) {
                var toggle = filterToggle(i);
                boolean open = model.editor() == i;
                boolean hover = toggle.contains(mouseX, mouseY);
                graphics.fill(toggle.x(),
                        toggle.y(),
                        toggle.right(),
                        toggle.bottom(),
                        hover ? 0xff7189aa : 0xff425878);
                graphics.renderOutline(toggle.x(),
                        toggle.y(),
                        toggle.width(),
                        toggle.height(),
                        hover ? 0xffb4bac2 : 0xff858b94);
                arrow(graphics,
                        new Rect(toggle.x() + (toggle.width() - 5) / 2, toggle.y() + 2, 5, 3),
                        !open,
                        true);
                if (hover)
                    tooltip = Component.translatable(open
                            ? "screen.mmdlib.automation.collapse"
                            : "screen.mmdlib.automation.filter");
            }
        }
        if (slots != null)
            slots.render(graphics, mouseX, mouseY);
        // Emphasise the elements of the selected group.
        if (model.open()) highlight(graphics, model.selected());
        // Drawn last, so the editor sits above the slots and its tooltip replaces any other.
        drawEditor(graphics, mouseX, mouseY);
    }

    private void highlight(GuiGraphics graphics, int group) {
        // Highlight the group's elements in the group's colour.
        var target = model.inventory.group(group);
        // Each element of the group is outlined in the group's colour, made opaque.
        for (var element : groupHighlights.get(target.id()))
            screen.presentation().highlight(graphics, element, ElementHighlight.emphasis(0xff000000 | target.colour()));
    }

    private void drawFace(GuiGraphics graphics, int index, int mouseX, int mouseY) {
        var rect = face(index);
        var mode = model.mode(model.selected(), index);
        var face = RelativeFace.values()[index];
        // Unavailable faces are drawn disabled and get a two-line tooltip, without reading their
        // mode.
        boolean exists = model.faceAvailable(model.selected(), index);
        if (!exists) {
            FaceConfigRenderer.unavailable(graphics, rect);
            if (rect.contains(mouseX, mouseY))
                faceTooltip = List.of(Component.translatable("screen.mmdlib.face." + face.getSerializedName()),
                        Component.translatable("screen.mmdlib.face.unavailable"));
            return;
        }
        // The renderer is given the face's insert and extract flags and returns the label used as
        // the tooltip's second line.
        var target = faces.render(graphics,
                rect,
                screen.getMenu().blockEntity,
                model.inventory.group(model.selected()).world(face),
                exists && mode.canInsert(),
                exists && mode.canExtract());
        if (rect.contains(mouseX, mouseY))
            faceTooltip = List.of(Component.translatable("screen.mmdlib.face." + face.getSerializedName()),
                    target,
                    Component.translatable(exists
                            ? "screen.mmdlib.mode." + mode.getSerializedName()
                            : "screen.mmdlib.face.unavailable"));
    }

    @Override
    public Rect tabBounds() {
        // Refreshed first so callers never see a tab from an older layout.
        layout();
        return tab;
    }

    @Override
    public boolean open() {
        return model.open();
    }

    @Override
    public boolean pending() {
        return model.pending();
    }

    @Override
    public void close() {
        // Goes straight to model.send, so unlike send() it records no selection, and it does
        // nothing while a request is pending.
        if (model.open() && !model.pending())
            model.send("close", model.selected(), -1, "", 0, "");
    }

    @Override
    public Selection selection() {
        // The group id is the key; the second value is always 0 here.
        return new Selection(model.inventory.group(model.selected()).id(), 0);
    }

    @Override
    public boolean restore(Selection session) {
        // Refused while a request is pending; a negative index is raised to 0, so the first group
        // is selected.
        if (pending()) return false;
        int group = model.inventory.index(session.key());
        if (!model.send("select", Math.max(0, group), -1, "", 0, "")) return false;
        activated();
        return true;
    }

    @Override
    public void tick() {
        // Keeps the drawer marked active while it is open and settled, and runs layout so the
        // editor and slots stay in step with the model even between frames.
        if (open() && !pending()) activated();
        layout();
        if (editor != null) editor.tick();
        if (slots != null) slots.tick();
    }

    @Override
    public void resized() {
        // Cancels in-progress interactions so none carries over to the new geometry.
        closeEditorInput();
        if (slots != null) slots.cancelInteraction();
    }

    private static void arrow(GuiGraphics graphics, Rect rect, boolean forward, boolean vertical) {
        // Three 1-pixel lines narrowing by one pixel on each side; forward puts the narrow end
        // down or right, so an 8-wide vertical arrow has rows of 8, 6 and 4.
        for (int i = 0; i < 3; i++) {
            int offset = forward ? i : 2 - i;
            if (vertical)
                graphics.fill(rect.x() + i,
                        rect.y() + offset,
                        rect.right() - i,
                        rect.y() + offset + 1,
                        0xffeeeeee);
            else
                graphics.fill(rect.x() + offset,
                        rect.y() + i,
                        rect.x() + offset + 1,
                        rect.bottom() - i,
                        0xffeeeeee);
        }
    }

    private void drawEditor(GuiGraphics graphics, int mouseX, int mouseY) {
        // An area shorter than its 8 pixels of padding has nothing to draw.
        if (area == null || area.height() < 8) return;
        graphics.fill(area.x(),
                area.y(),
                area.right(),
                area.bottom(),
                0xff7189aa);
        graphics.renderOutline(area.x(), area.y(), area.width(), area.height(), 0xff526788);
        if (editor == null) {
            graphics.drawString(mc.font, "?", area.x() + 6, area.y() + 4, 0xffffff);
            return;
        }
        // Scrollbar when the editor is taller than its viewport.
        int viewport = area.height() - 8;
        if (editor.height() > viewport && viewport > 0) {
            int trackHeight = viewport;
            // Thumb height is proportional to the visible fraction, with a floor of 6; a 52-pixel
            // viewport over a 104-pixel editor gives a 26-pixel thumb, and a scroll of 24 of 52
            // puts it 4 + 26 * 24 / 52 = 16 pixels down.
            int thumbHeight = Math.max(6, trackHeight * viewport / editor.height());
            int thumbY = area.y() + 4 + (
                    trackHeight - thumbHeight
            ) * editorScroll / Math.max(1, editor.height() - viewport);
            graphics.fill(area.right() - 4,
                    area.y() + 4,
                    area.right() - 2,
                    area.bottom() - 4,
                    0xff526788);
            graphics.fill(area.right() - 4,
                    thumbY,
                    area.right() - 2,
                    thumbY + thumbHeight,
                    0xffd2dfef);
        }
        editor.render(graphics, mouseX, mouseY);
        var lines = editor.tooltip(mouseX, mouseY);
        // Stored in faceTooltip, which tooltip() checks first.
        if (!lines.isEmpty()) faceTooltip = lines;
    }

    /**
     * Renders drawer tooltips.
     */
    @Override
    public void tooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Priority is face or editor lines, then the single tooltip, then the slot fragment; a
        // slot holding an item returns so its item tooltip comes from nativeTooltip.
        if (!faceTooltip.isEmpty()) graphics.renderComponentTooltip(mc.font, faceTooltip, mouseX, mouseY);
        else if (tooltip != null) graphics.renderTooltip(mc.font, tooltip, mouseX, mouseY);
        else if (slots != null) {
            Slot slot = slotAt(mouseX, mouseY);
            if (slot != null && slot.hasItem()) return;
            var lines = slot == null ? slots.tooltip(mouseX, mouseY)
                    : slots.tooltip(model.slotElement(slot.index), mouseX, mouseY);
            if (!lines.isEmpty()) graphics.renderComponentTooltip(mc.font, lines, mouseX, mouseY);
        }
    }

    private Slot slotAt(double mouseX, double mouseY) {
        // Only slots inside the body and outside the editor area whose element is visible for the
        // selected group belong to this drawer.
        if (slots == null || !body.contains(mouseX, mouseY) || area != null && area.contains(mouseX, mouseY))
            return null;
        Slot slot = screen.nativeSlotAt(mouseX, mouseY);
        if (slot == null) return null;
        var element = model.slotElement(slot.index);
        return element != null && model.visible(model.selected(), element) ? slot : null;
    }

    @Override
    public Optional<List<Component>> nativeTooltip(Slot slot, List<Component> base, int mouseX, int mouseY) {
        layout();
        // Slots not owned by this drawer leave the vanilla tooltip alone.
        if (slot == null || slotAt(mouseX, mouseY) != slot) return Optional.empty();
        var element = model.slotElement(slot.index);
        return Optional.of(nativeSlots.itemTooltip(screen.getMenu().nativeSlots(),
                slot,
                element,
                base,
                candidate -> slots.tooltip(candidate, mouseX, mouseY)));
    }

    /**
     * Returns the screen areas covered by the drawer.
     */
    @Override
    public List<Rect> exclusions() {
        layout();
        var result = new ArrayList<Rect>();
        // When open, the rail and the body are excluded; when closed, only the tab.
        result.add(model.open() ? SideDrawerLayout.rail(tab, body) : tab);
        if (model.open()) result.add(body);
        return result;
    }

    /**
     * Checks the hit region.
     */
    @Override
    public boolean contains(double mouseX, double mouseY) {
        layout();
        // The rail and body count only while open; the tab always counts.
        return tab.contains(mouseX, mouseY) || model.open() &&
                (body.contains(mouseX, mouseY) || SideDrawerLayout
                        .rail(tab, body)
                        .contains(mouseX, mouseY));
    }

    @Override
    public boolean click(double mouseX, double mouseY, int button) {
        layout();
        // Any click drops keyboard focus from the selector, and buttons other than left and right
        // are ignored.
        selectorFocused = false;
        if (button > 1) return false;
        if (tab.contains(mouseX, mouseY)) {
            send(model.open() ? "close" : "select", model.selected(), -1, "", 0, "");
            return true;
        }
        // The colour bar is checked before the open test, so it works while the drawer is closed.
        if (colourBar.click(mouseX, mouseY)) return true;
        if (!model.open()) return false;
        // Clicks on the rail are consumed unless they hit a drawer tab.
        if (SideDrawerLayout.rail(tab, body).contains(mouseX, mouseY)
                && !screen.drawers().tabContains(mouseX, mouseY)) return true;
        // Outside the open content only the edit state is closed.
        if (!body.contains(mouseX, mouseY)) closeEditorInput();
        // Selector column: above the first row scrolls up one, at or below the last row scrolls
        // down one, and a row selects through displayOrder; mouseY 141 with selector.y 108 and
        // offset 2 picks row 2 + 33 / 16 = 4.
        if (mouseX >= body.x() + 2 && mouseX < body.x() + RAIL && mouseY >= body.y() && mouseY < selector.bottom() +
                8) {
            int visible = selector.height() / 16;
            if (mouseY < selector.y()) verticalOffset = Math.max(0, verticalOffset - 1);
            else if (mouseY >= selector.bottom())
                verticalOffset = Math.min(Math.max(0, count() - visible), verticalOffset + 1);
            else {
                int group = verticalOffset + ((int) mouseY - selector.y()) / 16;
                if (group < count()) send("select", displayOrder.get(group), -1, "", 0, "");
            }
            return true;
        }
        // A right click sends the reverse flag with the face's current mode name; clicks on
        // unavailable faces are consumed without a command.
        for (int face = 0; face < 6; face++)
            if (face(face).contains(mouseX, mouseY)) {
                if (!model.faceAvailable(model.selected(), face)) return true;
                send("face", model.selected(), -1, model.mode(
                        model.selected(), face).name(), face, button == 1 ? "reverse" : "");
                return true;
            }
        // A toggle opens its module's editor only when the slot is visible, supports filters and
        // holds an item, matching the toggles render() draws.
        for (int i = 0; i < 4; i++)
            if (model.slotVisible(model.selected(), 4 + i) &&
                    model.supportsFilter(model.selected(), i) &&
                    !model.filter(
                            model.selected(), i).isEmpty() &&
                    filterToggle(i).contains(mouseX, mouseY)) {
                send("editor", model.selected(), i, "", 0, "");
                return true;
            }
        if (area != null && area.contains(mouseX, mouseY)) {
            if (editor != null) editor.click(mouseX, mouseY, button);
            return true;
        }
        // Clicks on native slots are left to vanilla.
        if (slotAt(mouseX, mouseY) != null) return false;
        // Any other click cancels editor input and is consumed only inside the body.
        closeEditorInput();
        if (body.contains(mouseX, mouseY)) return true;
        return false;
    }

    @Override
    public boolean scroll(double mouseX, double mouseY, double scrollY) {
        layout();
        // The scroll zone spans the selector column plus 2 pixels; scrolling up lowers the offset,
        // and layout() clamps it afterwards.
        if (model.open() && mouseX >= body.x() &&
                mouseX < body.x() + RAIL + 2 &&
                mouseY >= body.y() &&
                mouseY < selector.bottom() + 8) {
            verticalOffset += (int) -scrollY;
            return true;
        }
        if (area != null && area.contains(mouseX, mouseY)) {
            // The editor gets first chance to scroll; otherwise the area scrolls 18 pixels per
            // notch, clamped by the next layout.
            if (editor != null && editor.scroll(mouseX, mouseY, scrollY)) return true;
            closeEditorInput();
            editorScroll += (int) (-scrollY * 18);
            return true;
        }
        return colourBar.scroll(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean key(int keyCode, int scanCode, int modifiers) {
        layout();
        // The editor sees keys first, so text fields keep Escape and arrows while they use them.
        if (editor != null && editor.key(keyCode, scanCode, modifiers)) return true;
        if (model.open() && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape collapses an open editor first and closes the drawer only when no editor is
            // open.
            send(model.editor() >= 0 ? "collapse" : "close", model.selected(), -1, "", 0, "");
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_F6) {
            closeEditorInput();
            keyboardGroup = model.selected();
            selectorFocused = true;
            narrateSelection();
            return true;
        }
        if (selectorFocused &&
                (keyCode == GLFW.GLFW_KEY_UP ||
                        keyCode == GLFW.GLFW_KEY_DOWN ||
                        keyCode == GLFW.GLFW_KEY_LEFT ||
                        keyCode == GLFW.GLFW_KEY_RIGHT)) {
            // Arrows step through displayOrder with wraparound; with 4 groups, pressing up on row
            // 0 gives floorMod(-1, 4) = row 3.
            keyboardGroup = displayOrder.get(Math.floorMod(displayOrder.indexOf(keyboardGroup) +
                    (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1), count()));
            send("select", keyboardGroup, -1, "", 0, "");
            narrateSelection();
            return true;
        }
        if (selectorFocused && (
                keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
        )) {
            // Enter re-sends select for the focused group, even if it is already selected.
            send("select", keyboardGroup, -1, "", 0, "");
            return true;
        }
        return false;
    }

    @Override
    public boolean character(char character, int modifiers) {
        layout();
        // Characters, drags and releases go only to the filter editor.
        return editor != null && editor.character(character, modifiers);
    }

    @Override
    public boolean drag(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        layout();
        return editor != null && editor.drag(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean release(double mouseX, double mouseY, int button) {
        layout();
        return editor != null && editor.release(mouseX, mouseY, button);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        layout();
        if (editor != null) editor.mouseMoved(mouseX, mouseY);
        if (slots != null) slots.mouseMoved(mouseX, mouseY);
    }

    /**
     * Drops a transient interaction without mutating the drawer selection.
     */
    public void closeEditorInput() {
        if (editor != null) editor.cancelInteraction();
    }

    private void narrateSelection() {
        // Reads out the name of the keyboard-focused group immediately.
        mc.getNarrator().sayNow(model.inventory.group(keyboardGroup).name());
    }

    @Override
    public void removed() {
        // Clears editorKey as well, so a later syncEditor builds a fresh editor.
        closeEditorInput();
        if (slots != null) slots.removed();
        slots = null;
        slotGroup = -1;
        if (editor != null) editor.removed();
        editor = null;
        editorKey = "";
    }
}
