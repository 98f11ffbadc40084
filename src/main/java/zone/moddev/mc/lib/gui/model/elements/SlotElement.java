/*
 * Describes a GUI slot from three implemented values: an index, a kind and an appearance. Default
 * methods derive the rest: layout extent and item position, menu slot creation, quick-move
 * targets, group membership, validation and painting. Creating a menu slot hands off to
 * PlayerSlotElement, GhostSlotElement or ItemSlotElement, depending on playerInventory() and
 * whether the kind is GHOST, and then moves the slot so its item sits centred in the cell. Ghost
 * slots hold no storage. They skip storage checks and read and write a ghost stack kept by the
 * host through read and accept.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import zone.moddev.mc.lib.api.automation.ResourceType;
import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.load.ResourceValidationContext;
import zone.moddev.mc.lib.gui.load.ScreenValidationContext;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.ElementGroup;
import zone.moddev.mc.lib.gui.model.InventoryScope;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.model.SlotKind;
import zone.moddev.mc.lib.gui.model.SlotSize;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.runtime.slot.MenuSlots;
import zone.moddev.mc.lib.gui.runtime.slot.SlotAdapter;
import zone.moddev.mc.lib.gui.runtime.slot.SlotTransferContext;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;

/**
 * Slot primitive. Implement {@link #kind()} to describe what goes in the slot and {@link #appearance()} to describe
 * how it renders.
 */
public interface SlotElement extends Element {

    /**
     * Position of the slot inside its inventory. validate() limits it to 0..4095, and
     * validateResources further limits it to the storage size for machine slots. It also serves as
     * the default player slot order and as the key for host ghosts and hints.
     */
    int index();

    /**
     * The kind of item the slot holds.
     */
    SlotKind kind();

    /**
     * Visual description shared by every slot renderer.
     */
    Appearance appearance();

    /**
     * Whether this slot shows a player inventory slot instead of machine storage.
     */
    default boolean playerInventory() {
        return false;
    }

    default SlotSize size() {
        return appearance().size();
    }

    default Optional<Integer> tint() {
        return appearance().tint();
    }

    default Optional<ResourceLocation> icon() {
        return appearance().icon();
    }

    /**
     * Player-inventory slots get PLAYER_STORAGE and all others get MACHINE; reservationSync and
     * reservationOverlay test this role on menu entries.
     */
    default MenuSlots.Role role() {
        return playerInventory() ? MenuSlots.Role.PLAYER_STORAGE : MenuSlots.Role.MACHINE;
    }

    default boolean reservationSync(MenuSlots.Entry entry) {
        return entry.role() == MenuSlots.Role.MACHINE;
    }

    /**
     * The overlay needs both a machine entry and a menu slot that is a SlotAdapter; a machine
     * entry backed by any other Slot type gets none.
     */
    default boolean reservationOverlay(MenuSlots.Entry entry) {
        return entry.role() == MenuSlots.Role.MACHINE && entry.slot() instanceof SlotAdapter;
    }

    default List<Slot> quickMoveTargets(SlotTransferContext context) {
        return defaultQuickMoveTargets(context);
    }

    /**
     * Shift-click from a player slot targets the context's machine destinations. From any other
     * source it targets the player-storage entries in reverse entry order, so the last player
     * slots come first in the list.
     */
    static List<Slot> defaultQuickMoveTargets(SlotTransferContext context) {
        if (context.source().role() == MenuSlots.Role.PLAYER_STORAGE) {
            return context.machineDestinations();
        }
        return context.entries().reversed().stream()
            .filter(entry -> entry.role() == MenuSlots.Role.PLAYER_STORAGE)
            .map(MenuSlots.Entry::slot).toList();
    }

    default int playerSlotOrder() {
        return index();
    }

    /**
     * Builds the slot through a PlayerSlotElement carrying this element's common data, index and
     * appearance. It then overwrites x and y with itemPosition so the item is centred in bounds
     * for any itemSize.
     */
    default Slot createPlayerSlot(Inventory inventory, Rect bounds, BooleanSupplier visible) {
        Slot slot = new PlayerSlotElement(common(), index(), appearance()).createPlayerSlot(inventory, bounds, visible);
        int[] position = itemPosition(bounds);
        slot.x = position[0];
        slot.y = position[1];
        return slot;
    }

    /**
     * A group matches if Element's default already associates it by id. A non-player slot also
     * matches an unanchored group whose ITEMS members cover this index. When the slot has an
     * inventory scope, the members must name that inventory and their indices are checked. Without
     * a scope, any inventory passes and legacyIndices are checked instead.
     */
    @Override
    default List<String> associatedGroups(Screen screen, List<ElementGroup> groups) {
        HashSet<String> explicit = new HashSet<>(Element.super.associatedGroups(screen, groups));
        Optional<InventoryScope> owner = InventoryScope.owner(screen, this);
        return groups.stream()
            .filter(group -> explicit.contains(group.id())
                || (
                    !playerInventory()
                        && group.anchors().isEmpty()
                        && group.members()
                            .filter(members -> members.type().equals(ResourceType.ITEMS.id()))
                            .filter(members -> owner
                                .map(inventory -> inventory.inventory().equals(members.inventory()))
                                .orElse(true))
                            .filter(members -> (owner.isPresent()
                                ? members.indices()
                                : members.legacyIndices()).contains(index())).isPresent()
                ))
            .map(ElementGroup::id).toList();
    }

    /**
     * Rendering settings for a slot; the two shorter constructors default iconAtlas to empty and
     * itemSize to 16.
     */
    record Appearance(
        SlotSize size,
        Optional<Integer> tint,
        Optional<ResourceLocation> icon,
        ResourceLocation background,
        float ghostAlpha,
        Optional<ResourceLocation> iconAtlas,
        int itemSize
    ) {

        public Appearance(
            SlotSize size,
            Optional<Integer> tint,
            Optional<ResourceLocation> icon,
            ResourceLocation background,
            float ghostAlpha) {
            this(size, tint, icon, background, ghostAlpha, Optional.empty(), 16);
        }

        public Appearance(
            SlotSize size,
            Optional<Integer> tint,
            Optional<ResourceLocation> icon,
            ResourceLocation background,
            float ghostAlpha,
            Optional<ResourceLocation> iconAtlas) {
            this(size, tint, icon, background, ghostAlpha, iconAtlas, 16);
        }

        /**
         * Builds the default appearance for a slot of {@code size}.
         */
        public static Appearance standard(SlotSize size, Optional<Integer> tint, Optional<ResourceLocation> icon) {
            // Uses the mmdlib:slot background sprite with a ghost alpha of 0.42.
            return new Appearance(size, tint, icon, ResourceLocation.parse("mmdlib:slot"), 0.42F);
        }

        /**
         * Rejects null components, an itemSize outside 4..32, and a ghostAlpha that is NaN,
         * infinite or outside 0..1.
         */
        public Appearance {
            Objects.requireNonNull(size);
            Objects.requireNonNull(tint);
            Objects.requireNonNull(icon);
            Objects.requireNonNull(background);
            Objects.requireNonNull(iconAtlas);
            if (itemSize < 4 || itemSize > 32) {
                throw new IllegalArgumentException("Item size must be 4..32");
            }
            if (!Float.isFinite(ghostAlpha) || ghostAlpha < 0F || ghostAlpha > 1F) {
                throw new IllegalArgumentException("Ghost alpha must be between 0 and 1");
            }
        }
    }

    interface Painter {
        void background(ResourceLocation sprite, int tint);

        void icon(ResourceLocation icon, Optional<ResourceLocation> atlas);

        void ghost(ItemStack stack, float alpha);
    }

    interface OverlayPainter {
        void ghost(ItemStack stack, float alpha);

        void quantity(String text, boolean count);
    }

    /**
     * Side of the square cell reported by measure: itemSize plus one pixel on each side, raised to
     * at least 26 for LARGE slots. For example, itemSize 16 gives 18, or 26 when LARGE, and
     * itemSize 32 gives 34 even when LARGE.
     */
    default int extent() {
        return Math.max(appearance().itemSize() + 2, size() == SlotSize.LARGE ? 26 : 0);
    }

    /**
     * Centres an itemSize square in bounds using integer division, so an odd leftover pixel falls
     * right or below. For example, bounds (10,20,18,18) with itemSize 16 give (11,21), and a width
     * of 19 still gives an x offset of 1.
     */
    default int[] itemPosition(Rect bounds) {
        int size = appearance().itemSize();
        return new int[] {
            bounds.x() + (bounds.width() - size) / 2,
            bounds.y() + (bounds.height() - size) / 2
        };
    }

    /**
     * Only machine slots ask the host for a hint stack; player slots, or a null host, yield EMPTY.
     */
    default ItemStack hint(ScreenHost host, String inventory) {
        return host != null && !playerInventory() ? host.screenSlotHint(inventory, index()) : ItemStack.EMPTY;
    }

    default boolean ghost() {
        return kind() == SlotKind.GHOST;
    }

    /**
     * Ghost slots are not drawn as native items; render paints their contents as a translucent
     * ghost instead.
     */
    default boolean renderNative() {
        return !ghost();
    }

    /**
     * Keeps the vanilla origin but sizes the square to itemSize; highlightBounds and hitBounds
     * reuse this unless they are overridden.
     */
    default Rect nativeBounds(Rect vanillaBounds) {
        return new Rect(
            vanillaBounds.x(), vanillaBounds.y(), appearance().itemSize(), appearance().itemSize());
    }

    default Rect highlightBounds(Rect vanillaBounds) {
        return nativeBounds(vanillaBounds);
    }

    default Rect hitBounds(Rect vanillaBounds) {
        return nativeBounds(vanillaBounds);
    }

    /**
     * Label for this slot's cell; empty by default.
     */
    default net.minecraft.network.chat.Component cellLabel() {
        return net.minecraft.network.chat.Component.empty();
    }

    /**
     * Finds the centred item spot in frame, passes a 16x16 rect there to hitBounds, and grows the
     * result by one pixel on every side. With the defaults and itemSize 16 at (11,21), the result
     * is (10,20,18,18).
     */
    default Rect cellHitBounds(Rect frame) {
        int[] xy = itemPosition(frame);
        Rect hit = hitBounds(new Rect(xy[0], xy[1], 16, 16));
        return new Rect(hit.x() - 1, hit.y() - 1, hit.width() + 2, hit.height() + 2);
    }

    /**
     * Ghost slots get a GhostSlotElement slot that uses only bounds and visible, ignoring storage,
     * local, interacting and changed. Other slots wrap storage at the local index through
     * ItemSlotElement. Either way, the position is then recentred.
     */
    default Slot createSlot(
        IItemHandlerModifiable storage,
        int local,
        Rect bounds,
        BooleanSupplier visible,
        BooleanSupplier interacting,
        Runnable changed
    ) {
        Slot slot = ghost()
            ? new GhostSlotElement(common(), index(), appearance()).createSlot(bounds, visible)
            : new ItemSlotElement(common(), index(), kind(), appearance())
                .createSlot(storage, local, bounds, visible, interacting, changed);
        int[] position = itemPosition(bounds);
        slot.x = position[0];
        slot.y = position[1];
        return slot;
    }

    /**
     * Only ghost slots expose a selection action; actions() relies on this to decide whether to
     * add it.
     */
    default Optional<ElementAction<ItemStack>> selectionAction() {
        return ghost() ? Optional.of(GhostSlotElement.SELECT_GHOST) : Optional.empty();
    }

    default boolean acceptsSelection(int button, ItemStack carried) {
        return true;
    }

    /**
     * Accepts only mmdlib:item ingredients that are ItemStacks, and returns a copy of the stack.
     */
    default Optional<ItemStack> selectionIngredient(ResourceLocation type, Object ingredient) {
        return type.equals(ResourceLocation.parse("mmdlib:item")) && ingredient instanceof ItemStack stack
            ? Optional.of(stack.copy())
            : Optional.empty();
    }

    /**
     * Button 1, or an empty carried stack, clears the selection to EMPTY; otherwise a single item
     * of the carried stack is selected. For example, carrying 32 stone selects 1 stone.
     */
    default ItemStack selection(int button, ItemStack carried) {
        return button == 1 || carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1);
    }

    /**
     * Returns a copy of the host's ghost stack for this inventory and index.
     */
    default ItemStack read(ScreenHost host, String inventory) {
        return host.screenGhost(inventory, index()).copy();
    }

    default boolean accept(ScreenHost host, String inventory, Player player, ItemStack stack) {
        // Reduces the offered stack to the single-item form that selection(0, …) gives, stores it
        // as the host ghost, and returns the host's result.
        return host.setScreenGhost(player, inventory, index(), selection(0, stack.copy()).copy());
    }

    /**
     * Ghost and player slots have no storage to check. The size comes from the scoped inventory,
     * or from the "items" resource when the slot has no scope. A missing entry counts as 0, so any
     * index fails.
     */
    @Override
    default void validateResources(ResourceValidationContext context) {
        Element.super.validateResources(context);
        if (ghost() || playerInventory()) {
            return;
        }
        Optional<InventoryScope> owner = InventoryScope.owner(context.screen(), this);
        int count = owner
            .map(scope -> context.inventories().getOrDefault(scope.inventory(), 0))
            .orElseGet(() -> context.resources().getOrDefault("items", 0));
        if (index() < 0 || index() >= count) {
            throw new IllegalArgumentException("Slot index outside machine storage: " + index());
        }
    }

    /**
     * Machine slots ask the host to bind the named inventory at this index; the flag tells the
     * host whether the slot has no explicit scope.
     */
    default void validateInventory(Screen screen, ScreenHost host) {
        if (!ghost() && !playerInventory()) {
            String name = InventoryScope.name(screen, this);
            host.screenInventoryBinding(name, index(), InventoryScope.owner(screen, this).isEmpty());
        }
    }

    @Override
    default void validateHost(ScreenValidationContext context, ScreenHost host) {
        Element.super.validateHost(context, host);
        validateInventory(context.screen(), host);
    }

    @Override
    default void validateScreen(ScreenValidationContext context) {
        Element.super.validateScreen(context);
        if (playerInventory()) {
            context.unique(ResourceLocation.parse("mmdlib:player_slot"), index(),
                "Player slot " + index() + " is placed twice");
            return;
        }
        context.unique(ResourceLocation.parse("mmdlib:inventory_slot"),
            List.of(
                InventoryScope.owner(context.screen(), this)
                    .map(InventoryScope::inventory).orElse(""),
                index()
            ),
            "Slot " + index() + " is placed twice on this screen");
    }

    @Override
    default void validate() {
        if (index() < 0 || index() > 4095) {
            throw new IllegalArgumentException("Slot index outside 0..4095");
        }
        if (common().interaction().isPresent()) {
            throw new IllegalArgumentException("Slots use inventory interactions");
        }
    }

    /**
     * The background uses the explicit tint, or else 0xF0CD82 for UPGRADE slots and white for the
     * rest. The icon shows only while the slot is empty. The ghost layer shows the contents of a
     * ghost slot; other slots show the hint only when they are empty.
     */
    default void render(Painter painter, ItemStack contents, ItemStack hint) {
        painter.background(
            appearance().background(),
            tint().orElse(kind() == SlotKind.UPGRADE ? 0xF0CD82 : 0xFFFFFF));
        if (contents.isEmpty()) {
            icon().ifPresent(sprite -> painter.icon(sprite, appearance().iconAtlas()));
        }
        ItemStack ghost = ghost() ? contents : contents.isEmpty() ? hint : ItemStack.EMPTY;
        if (!ghost.isEmpty()) {
            painter.ghost(ghost, appearance().ghostAlpha());
        }
    }

    default List<Component> nativeTooltip(ItemStack stack, List<Component> vanilla) {
        return vanilla;
    }

    /**
     * Adds one line when the plan takes a positive amount and one when it adds a non-empty stack,
     * so a plan with neither yields an empty list.
     */
    default List<Component> reservationTooltip(SlotPlan plan) {
        ArrayList<Component> lines = new ArrayList<>();
        if (plan.take() > 0) {
            lines.add(Component.translatable("screen.mmdlib.reservation.input", plan.take()));
        }
        ItemStack output = plan.add();
        if (!output.isEmpty()) {
            lines.add(Component.translatable(
                "screen.mmdlib.reservation.output",
                output.getCount(),
                output.getHoverName()));
        }
        return lines;
    }

    /**
     * An active plan first previews its output as a ghost in an empty slot, then draws a label
     * with the count flag false. Take 3 and add 2 gives "-3 +2", and take 0 and add 2 gives "+2".
     * The stack count is drawn with the flag true when countString is supplied or the count is not
     * 1. countString replaces the number.
     */
    default void renderOverlay(
        OverlayPainter painter,
        ItemStack displayed,
        SlotPlan plan,
        String countString) {
        if (!plan.isNone()) {
            ItemStack output = plan.add();
            if (displayed.isEmpty() && !output.isEmpty()) {
                painter.ghost(output, appearance().ghostAlpha());
            }
            String input = plan.take() > 0 ? "-" + plan.take() : "";
            String added = output.isEmpty() ? "" : "+" + output.getCount();
            painter.quantity(input + ((input.isEmpty() || added.isEmpty()) ? "" : " ") + added, false);
        }
        if (!displayed.isEmpty() && (displayed.getCount() != 1 || countString != null)) {
            painter.quantity(countString == null ? Integer.toString(displayed.getCount()) : countString, true);
        }
    }

    @Override
    default int[] measure(TextMeasure text) {
        return new int[] {extent(), extent()};
    }

    /**
     * Ghost slots expose CLICK plus the ghost selection action; all other slots keep Element's
     * default actions.
     */
    @Override
    default List<? extends ElementAction<?>> actions() {
        Optional<ElementAction<ItemStack>> selection = selectionAction();
        return selection.isPresent()
            ? List.of(ElementActions.CLICK, selection.get())
            : Element.super.actions();
    }
}
