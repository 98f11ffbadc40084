/*
 * Builds the player's 36 storage slots as one section and places it on screen. The constructor
 * asks the slot factory for backing indices 9 to 35 first, then the hotbar indices 0 to 8.
 * `position` lays the main rows at y 18 to 54 and the hotbar at y 76, which leaves the top
 * 18-pixel row free. `defaults` adds a section for each player part that is not declared.
 * `Placement` is the layout hook: its constructor collects the drawer toolbar width and the
 * inventory controls. `finish` reserves the toolbar row and places the implicit sections.
 * `beforeOffsets` and `resolveOffsets` then carry later moves of the anchor over to everything
 * `finish` placed.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.LayoutContext;
import zone.moddev.mc.lib.gui.layout.LayoutContribution;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.model.elements.PlayerSlotElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;

/// Player main storage, including the hotbar row.
///
/// One element declares the complete 4×9 storage rectangle.
public class PlayerInventoryElement extends PlayerSlotsElement {
    public PlayerInventoryElement(final Common common) { this(common, PlayerSlotElement::player); }

    public PlayerInventoryElement(final Common common, final IntFunction<? extends SlotElement> factory) {
        // The mapping (i + 9) % 36 turns i = 0 into 9, i = 26 into 35, i = 27 into 0 and i = 35
        // into 8. So the child list holds the main rows first and the hotbar last.
        super(common, IntStream.range(0, 36).map(i -> (i + 9) % 36).boxed().toList(), factory);
    }

    @Override public String part() { return "storage"; }
    /**
     * 162 is nine 18-pixel slots. A `LayoutContext` may report a different minimum width, starting
     * from that value.
     */
    @Override public int[] measure(final TextMeasure text) { return new int[] { text instanceof LayoutContext context ? context.minimumWidth(this, 162) : 162, HEIGHT }; }
    @Override public Rect defaultBounds(final Rect inventory) { return new Rect(inventory.x(), inventory.y(), 162, HEIGHT); }

    /**
     * 184 is the side column at x 166 plus its 18-pixel slot, and 94 is the hotbar's top at 76
     * plus 18.
     */
    public static final int WIDTH = 184;
    public static final int HEIGHT = 94;
    public static final ResourceLocation INVENTORY = ResourceLocation.parse("mmdlib:player_inventory");
    public static final ResourceLocation TOOLBAR = ResourceLocation.parse("mmdlib:inventory_toolbar");

    /// Grid position of a storage slot; the hotbar row sits below the three main rows.
    @Override protected Rect position(final int index) {
        // Index 0 gives (0, 76), index 9 gives (0, 18) and index 35 gives (144, 54). Coordinates
        // are relative to the section's own bounds.
        return new Rect(index % 9 * 18, index < 9 ? 76 : 18 + (index / 9 - 1) * 18, 18, 18);
    }
    /// Default sections for every part not declared anywhere in the body or tabs.
    public static List<Element> defaults(final List<Element> body, final List<Element> tabs) {
        // Part names are gathered through every level of children, so a section nested inside
        // another container still counts as declared.
        final var parts = new HashSet<String>();
        final Consumer<Element> collect = new Consumer<>() {
            @Override public void accept(final Element element) {
                if (element instanceof PlayerSlotsElement player) parts.add(player.part());
                element.children().forEach(this);
            }
        };
        body.forEach(collect);
        tabs.forEach(collect);
        final var defaults = new ArrayList<Element>();
        // Each missing part gets its own default with an empty `Common`. The returned list cannot
        // be modified.
        if (!parts.contains("storage")) defaults.add(new PlayerInventoryElement(Common.empty()));
        if (!parts.contains("armour")) defaults.add(new PlayerArmourElement(Common.empty()));
        if (!parts.contains("offhand")) defaults.add(new PlayerOffhandElement(Common.empty()));
        return List.copyOf(defaults);
    }

    public static Rect slot(final Rect bounds, final int i) {
        // Backing indices 0 to 40 are accepted, both ends included: 0 to 35 are storage, 36 to 39
        // are the side column and 40 is the offhand.
        if (i < 0 || i > 40) throw new IllegalArgumentException("Player slot: " + i);
        final int x = i < 36 ? i % 9 * 18 : 166;
        // Indices 36 to 39 stack upward in column x 166: 39 sits at y 0 and 36 at y 54. Index 40
        // sits at y 76, in line with the hotbar. For 0 to 35 the result matches `position`.
        final int y = i < 36 ? (i < 9 ? 76 : 18 + (i / 9 - 1) * 18) : (i == 40 ? 76 : (39 - i) * 18);
        return new Rect(bounds.x() + x, bounds.y() + y, 18, 18);
    }

    @Override public Optional<LayoutContribution> layoutContribution(final LayoutContribution.Context context) { return Optional.of(new Placement(this, context)); }

    public static class Placement implements LayoutContribution {
        private final PlayerInventoryElement explicit; private final InventoryControlsElement controls; private final TextMeasure text; private final int toolbarWidth; private final boolean implicit; private final Screen screen;
        private Rect inventory; private Rect toolbar; private Rect originalAnchor;
        public Placement(final PlayerInventoryElement element, final LayoutContribution.Context context) {
            // `toolbarWidth` is the widest toolbar among the context's drawers, or 0 when there
            // are none.
            this.screen = context.screen(); this.text = context.text(); this.toolbarWidth = context.drawers().stream().mapToInt(DrawerDefinition::toolbarWidth).max().orElse(0);
            // `controls` is the first `InventoryControlsElement` among the top-level body
            // elements, or null. `implicit` compares by identity, so an equal but declared section
            // does not count as implicit. The footer width is reserved on the text measure as the
            // element is built.
            explicit = element; controls = screen.body().stream().filter(InventoryControlsElement.class::isInstance).map(InventoryControlsElement.class::cast).findFirst().orElse(null); implicit = explicit != null && screen.implicitElements().stream().anyMatch(e -> e == explicit); context.text().reserveWidth(explicit, footerWidth());
        }
        /**
         * Reports the controls as this contribution's claimed root, because `finish` places them
         * itself.
         */
        @Override public List<Element> claimedRoots() { return controls == null ? List.of() : List.of(controls); }
        private int footerWidth() {
            // Takes the widest right edge among the implicit sections' default bounds in a 162×94
            // rectangle at the origin. An implicit offhand gives 166 + 18 = 184. With no implicit
            // sections the result is 162.
            return screen.implicitElements().stream().filter(PlayerSlotsElement.class::isInstance).map(PlayerSlotsElement.class::cast)
                    .mapToInt(part -> part.defaultBounds(new Rect(0, 0, 162, HEIGHT)).right()).max().orElse(162);
        }
        /**
         * Only an implicit section asks for a footer; a declared one is placed where the body puts
         * it.
         */
        @Override public Optional<Size> footerSize() { return implicit ? Optional.of(new Size(Math.max(162, footerWidth()), HEIGHT)) : Optional.empty(); }
        /**
         * The footer rectangle becomes the storage anchor that `finish` then uses.
         */
        @Override public void footer(final Rect bounds) { inventory = bounds; }

        /// Reserves a row above the storage for the colour toolbar and the inventory controls.
        @Override public void finish(final Panel panel) {
            // A declared section takes its rectangle from the panel instead of from a footer.
            if (explicit != null && !implicit) { inventory = panel.bounds(explicit); originalAnchor = inventory; }
            if (inventory == null) return;
            // With no toolbar and no controls, no row is reserved and the implicit sections go
            // straight to their default bounds.
            if (toolbarWidth == 0 && controls == null) { placeImplicit(panel); originalAnchor = panel.bounds(explicit); return; }
            // The row stays at 18 pixels unless the controls need more. For example, controls 20
            // pixels tall give max(18, 24) = 24.
            final int start = inventory.y(); final int[] size = controls == null ? new int[] { 0, 0 } : ElementLayouts.size(controls, text); final int rowHeight = Math.max(18, controls == null ? 0 : size[1] + 4);
            // `storageRight` is the right edge of slot 17, which is x + 162. Controls 40 wide
            // leave 162 - 44 = 118 pixels for the colour selectors.
            final int storageRight = slot(inventory, 17).right(); final int colourWidth = (storageRight - inventory.x()) - (size[0] == 0 ? 0 : size[0] + 4);
            if (colourWidth < toolbarWidth) throw new IllegalArgumentException("Inventory controls leave too little room for colour selectors");
            // The first 18 pixels of the row are the storage's own empty top row. Only the excess
            // pushes down the content below `start`, and the panel grows by the same amount; with
            // a 24-pixel row that is 6.
            final int extra = Math.max(0, rowHeight - 18); panel.shiftBelow(start, extra);
            // The toolbar and the controls keep a 4-pixel gap above the slots.
            toolbar = new Rect(inventory.x(), start, colourWidth, rowHeight - 4);
            // The controls are right-aligned with the last storage column.
            if (controls != null) panel.place(controls, new Rect(storageRight - size[0], start, size[0], rowHeight - 4));
            inventory = inventory.offset(0, extra);
            // The anchor is recorded after this placement, so later deltas measure only moves made
            // after `finish`.
            panel.grow(extra); placeImplicit(panel); originalAnchor = panel.bounds(explicit);
        }
        @Override public void beforeOffsets(final Panel panel) {
            // The delta is the distance the declared element moved since the last recorded anchor.
            // It is applied to the stored rectangles, and the anchor is reset so that
            // `resolveOffsets` sees only further moves.
            final Rect placed = panel.bounds(explicit); final int dx = placed.x() - originalAnchor.x(); final int dy = placed.y() - originalAnchor.y();
            inventory = inventory.offset(dx, dy); if (toolbar != null) toolbar = toolbar.offset(dx, dy); originalAnchor = placed;
        }
        @Override public void resolveOffsets(final Panel panel) {
            if (inventory == null) return;
            final Rect placed = panel.bounds(explicit); final int dx = placed.x() - originalAnchor.x(); final int dy = placed.y() - originalAnchor.y();
            inventory = inventory.offset(dx, dy); if (toolbar != null) toolbar = toolbar.offset(dx, dy);
            // The controls and the other implicit sections are shifted by the same delta. The
            // explicit element is skipped because the panel already moved it.
            if (controls != null) panel.shift(controls, dx, dy); for (final Element element : screen.implicitElements()) if (element instanceof PlayerSlotsElement && element != explicit) panel.shift(element, dx, dy);
        }
        /**
         * This includes the explicit element itself when it is implicit, so the storage also lands
         * at its default bounds inside `inventory`.
         */
        private void placeImplicit(final Panel panel) { for (final Element element : screen.implicitElements()) if (element instanceof PlayerSlotsElement part) panel.place(element, part.defaultBounds(inventory)); }
        /**
         * Publishes the storage and toolbar rectangles under fixed keys, leaving out any that were
         * never set.
         */
        @Override public Map<ResourceLocation, Rect> regions() { final var result = new HashMap<ResourceLocation, Rect>(); if (inventory != null) result.put(INVENTORY, inventory); if (toolbar != null) result.put(TOOLBAR, toolbar); return Map.copyOf(result); }
        public Optional<Rect> inventory() { return Optional.ofNullable(inventory); }
        public Optional<Rect> toolbar() { return Optional.ofNullable(toolbar); }
    }
}
