/*
 * Adapts vanilla slot drawing, highlighting, count text, tooltips and mouse hit-testing to
 * per-slot bounds supplied by the SlotElement entries in MenuSlots. Each drawing method receives
 * the vanilla behaviour as a callback. It runs that callback untouched when the element keeps the
 * standard 16x16 square, and otherwise transforms or replaces it. Hit-testing walks the same
 * MenuSlots entries and uses the element-derived bounds, so clicks land where the slot is drawn.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.slot.MenuSlots;

public final class NativeSlotRenderer {
    /**
     * Draws the count for entries flagged as overlay, in place of vanilla's count text; used only
     * by contents.
     */
    private final ReservationOverlay reservations = new ReservationOverlay();

    /**
     * True only when the slot registered at the hovered index is this very Slot object and its
     * element is this very element (identity, not equals), so a different slot or element sharing
     * the index does not claim the tooltip.
     */
    private boolean ownsTooltip(final MenuSlots slots, final Slot hovered, final Element element) {
        if (hovered == null || element == null) {
            return false;
        }
        final MenuSlots.Entry entry = slots.entry(hovered.index);
        return entry != null && entry.slot() == hovered && entry.element() == element;
    }

    /**
     * Also needs an item in the slot, so an empty slot owned by the element still returns false.
     */
    public boolean usesItemTooltip(final MenuSlots slots, final Slot hovered, final Element element) {
        return ownsTooltip(slots, hovered, element) && hovered.hasItem();
    }

    public List<Component> itemTooltip(
            final MenuSlots slots,
            final Slot hovered,
            final Element element,
            final List<Component> vanilla,
            final Function<Element, List<Component>> additional
    ) {
        // Returns the caller's vanilla list itself, not a copy, when the element does not own the
        // slot.
        if (!ownsTooltip(slots, hovered, element)) {
            return vanilla;
        }
        final SlotElement slotElement = slots.entry(hovered.index).element();
        // The additional lines come from the caller's function applied to the element before
        // merging.
        return itemTooltip(slotElement, hovered.getItem(), vanilla, additional.apply(element));
    }

    public static List<Component> itemTooltip(
            final SlotElement element,
            final ItemStack stack,
            final List<Component> vanilla,
            final List<Component> additional
    ) {
        // Each vanilla line is copied before nativeTooltip sees it, and it gets a copy of the
        // stack, so the element cannot alter the caller's components or the slot's item; the cast
        // widens MutableComponent to Component so toList yields List<Component>.
        final List<Component> input = vanilla.stream()
                .map(Component::copy)
                .map(Component.class::cast)
                .toList();
        final List<Component> lines = new ArrayList<>(element.nativeTooltip(stack.copy(), input));
        lines.addAll(additional);
        // The merged list is copied again line by line and returned unmodifiable.
        return lines.stream()
                .map(Component::copy)
                .map(Component.class::cast)
                .toList();
    }

    /**
     * The baseline square vanilla draws slot contents into; elements derive their bounds from it.
     */
    private static Rect vanillaBounds(final Slot slot) {
        return new Rect(slot.x, slot.y, 16, 16);
    }

    public void render(final GuiGraphics graphics, final Slot slot, final MenuSlots.Entry entry, final Runnable vanilla) {
        final SlotElement element = entry == null ? null : entry.element();
        // An element that opts out of native rendering gets nothing drawn, and the vanilla
        // callback is not run.
        if (element != null && !element.renderNative()) {
            return;
        }
        final Rect original = vanillaBounds(slot);
        final Rect bounds = element == null ? original : element.nativeBounds(original);
        // A null entry or unchanged bounds runs vanilla as-is, with no pose change.
        if (bounds.equals(original)) {
            vanilla.run();
            return;
        }
        // Push and pop sit in try/finally so the pose stack stays balanced even if the vanilla
        // callback throws.
        graphics.pose().pushPose();
        try {
            // Pose steps apply to points in reverse order, so vanilla's square maps onto bounds;
            // e.g. slot (10,20), bounds (8,18,32,32): point (26,36) becomes (16,16), is scaled to
            // (32,32) and moved to (40,50), the bounds' bottom-right corner.
            graphics.pose().translate(bounds.x(), bounds.y(), 0);
            graphics.pose().scale(
                    bounds.width() / 16.0F,
                    bounds.height() / 16.0F,
                    1
            );
            graphics.pose().translate(-slot.x, -slot.y, 0);
            vanilla.run();
        } finally {
            graphics.pose().popPose();
        }
    }

    public void highlight(
            final GuiGraphics graphics,
            final Slot slot,
            final MenuSlots.Entry entry,
            final int colour,
            final Runnable vanilla
    ) {
        final Rect original = vanillaBounds(slot);
        final Rect bounds = entry == null || entry.element() == null
                ? original
                : entry.element().highlightBounds(original);
        // As with render, vanilla keeps the job whenever the element leaves the square alone.
        if (bounds.equals(original)) {
            vanilla.run();
            return;
        }
        // The replacement is a flat fill, with the same colour at top and bottom, over the
        // adjusted bounds, drawn only for highlightable slots; vanilla's highlight is not run in
        // this case.
        if (slot.isHighlightable()) {
            graphics.fillGradient(RenderType.guiOverlay(), bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
                    colour, colour, 0);
        }
    }

    public void contents(
            final GuiGraphics graphics,
            final Font font,
            final Slot slot,
            final MenuSlots.Entry entry,
            final ItemStack displayed,
            final String count,
            final Consumer<String> vanilla
    ) {
        // Overlay entries hand vanilla an empty count string, then the reservation overlay draws
        // the element's plan and the count itself.
        if (entry != null && entry.overlay() && entry.element() != null) {
            vanilla.accept("");
            reservations.render(graphics, font, slot, entry.element(), displayed, entry.plan(), count);
            return;
        }
        vanilla.accept(count);
    }

    public Slot hit(final MenuSlots slots, final double x, final double y) {
        return hit(slots, x, y, true);
    }

    /**
     * Returns the first entry, in entries() order, whose hit bounds grown by one pixel on each
     * side contain the point; e.g. x=10, width 16 accepts 9 ≤ x < 27. Returns null when none
     * match.
     */
    public Slot hit(final MenuSlots slots, final double x, final double y, final boolean activeOnly) {
        for (final MenuSlots.Entry entry : slots.entries()) {
            if (activeOnly && !entry.slot().isActive()) {
                continue;
            }
            final Rect bounds = hitBounds(entry);
            if (x >= bounds.x() - 1 && x < bounds.right() + 1
                    && y >= bounds.y() - 1 && y < bounds.bottom() + 1) {
                return entry.slot();
            }
        }
        return null;
    }

    public Rect hitBounds(final MenuSlots.Entry entry) {
        final Rect bounds = vanillaBounds(entry.slot());
        // The element may move or resize the clickable area; with no element it is the vanilla
        // square.
        return entry.element() == null ? bounds : entry.element().hitBounds(bounds);
    }

    public Rect hitBounds(
            final MenuSlots slots,
            final int x,
            final int y,
            final int width,
            final int height
    ) {
        // Only a 16x16 query exactly at an active slot's position counts as that slot and is
        // swapped for its hit bounds; any other rectangle comes back unchanged.
        if (width == 16 && height == 16) {
            for (final MenuSlots.Entry entry : slots.entries()) {
                if (entry.slot().isActive() && entry.slot().x == x && entry.slot().y == y) {
                    return hitBounds(entry);
                }
            }
        }
        return new Rect(x, y, width, height);
    }
}
