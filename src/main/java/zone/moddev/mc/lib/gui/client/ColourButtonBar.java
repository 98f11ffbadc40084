/*
 * Keeps a horizontal row of square colour buttons, one per entry, in the fixed order of their IDs.
 * layout must be called with non-null bounds before render, click or scroll do anything; until
 * then they return empty or false. When the row does not fit, an arrow strip at each end lets the
 * user page through a window of buttons whose first index is offset, and every change to offset is
 * clamped to the valid range. The selection belongs to the caller: click reports a chosen ID
 * through the select consumer, and the caller passes the current selection back into layout, which
 * scrolls to keep it in view.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;

import zone.moddev.mc.lib.gui.layout.Rect;

/**
 * Reusable horizontal group-colour selector: coloured buttons, automatic compact scrolling,
 * current-page selection and activation. Blank and duplicate-colour groups remain distinguishable
 * only by their required IDs.
 */
public final class ColourButtonBar<K> {
    /**
     * Side length of each square button; PITCH is the step from one button's left edge to the
     * next, which leaves a 4-pixel gap.
     */
    private static final int SIZE = 14;
    private static final int PITCH = 18;
    /**
     * Width kept for each scroll arrow strip when the buttons overflow.
     */
    private static final int ARROW = 10;

    public record Entry<K>(K id, int colour) {
        public Entry {
            Objects.requireNonNull(id);
            // Only the RGB bytes may be set, because render ORs in full opacity itself.
            if ((colour & 0xFF000000) != 0) {
                throw new IllegalArgumentException("Expected an RGB colour");
            }
        }
    }

    private final List<Entry<K>> entries;
    private final List<K> order;
    private final Consumer<K> select;
    private Rect bounds;
    private int offset;
    private K selected;

    public ColourButtonBar(final List<Entry<K>> entries, final Consumer<K> select) {
        this.entries = List.copyOf(entries);
        this.order = this.entries.stream().map(Entry::id).toList();
        // Duplicate IDs are rejected because the ID is the only thing that tells two buttons
        // apart.
        if (new HashSet<>(order).size() != order.size()) {
            throw new IllegalArgumentException("Button IDs must be unique");
        }
        this.select = Objects.requireNonNull(select);
    }

    public List<K> order() {
        return order;
    }

    public void layout(final Rect bounds, final K selected) {
        // Compared before this.bounds is overwritten, so a resize can force the selected button
        // back into view.
        final boolean resized = !Objects.equals(this.bounds, bounds);
        this.bounds = bounds;
        if (bounds == null) {
            return;
        }
        final int capacity = capacity();
        // The window moves only when the selection or the bounds change, so arrow or wheel
        // scrolling survives later layout calls with the same arguments.
        if (!Objects.equals(this.selected, selected) || resized) {
            // For a selection not in the list, indexOf gives -1, which sets offset to -1 when
            // offset is positive; clamp below then returns it to 0.
            final int index = order.indexOf(selected);
            if (index < offset) {
                offset = index;
            }
            // With capacity 3, offset 0 and the selection at index 5, offset becomes 3, so buttons
            // 3 to 5 are shown.
            if (index >= offset + capacity) {
                offset = index - capacity + 1;
            }
        }
        this.selected = selected;
        clamp();
    }

    private boolean overflow() {
        // n buttons need n * PITCH - 4 pixels, since the last one has no trailing gap; five
        // buttons need 86.
        return bounds.width() < order.size() * PITCH - 4;
    }

    private int capacity() {
        // Width 80 with five entries overflows, so both arrow strips are removed: (80 - 20 + 4) /
        // 18 = 3 buttons. The result is never below 1.
        return Math.max(1, (bounds.width() - (overflow() ? 2 * ARROW : 0) + PITCH - SIZE) / PITCH);
    }

    private void clamp() {
        // When every button fits, the upper bound is 0, so offset is pinned to 0.
        offset = Math.clamp(offset, 0, Math.max(0, order.size() - capacity()));
    }

    private Rect button(final int visible) {
        // Buttons shift right past the left arrow strip when arrows are shown and are centred
        // vertically in the bounds.
        return new Rect(bounds.x() + (overflow() ? ARROW : 0) + visible * PITCH,
                bounds.y() + (bounds.height() - SIZE) / 2, SIZE, SIZE);
    }

    public Optional<K> render(final GuiGraphics graphics, final int mouseX, final int mouseY, final boolean open) {
        if (bounds == null || entries.isEmpty()) {
            return Optional.empty();
        }
        K hovered = null;
        for (int i = 0; i < capacity() && offset + i < order.size(); i++) {
            final K group = order.get(offset + i);
            final Rect rect = button(i);
            // The selected button gets the thicker, lighter border only while open is true.
            final boolean active = open && Objects.equals(group, selected);
            final int border = active ? 2 : 1;
            graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(),
                    active ? 0xFFEEEEEE : 0xFF555555);
            graphics.fill(rect.x() + border, rect.y() + border, rect.right() - border, rect.bottom() - border,
                    0xFF000000 | entries.get(offset + i).colour());
            if (rect.contains(mouseX, mouseY)) {
                hovered = group;
            }
        }
        // Each arrow turns grey when there is nothing further to scroll to on its side.
        if (overflow()) {
            arrow(graphics, bounds.x() + 2, offset > 0, false);
            arrow(graphics, bounds.right() - ARROW + 3, offset + capacity() < order.size(), true);
        }
        return Optional.ofNullable(hovered);
    }

    /**
     * Draws a 3-column triangle 5 pixels tall, with column heights 5, 3 and 1, so the point faces
     * right when right is true and left otherwise.
     */
    private void arrow(final GuiGraphics graphics, final int x, final boolean enabled, final boolean right) {
        final int y = bounds.y() + (bounds.height() - 5) / 2;
        for (int i = 0; i < 3; i++) {
            final int dx = right ? i : 2 - i;
            graphics.fill(x + dx, y + i, x + dx + 1, y + 5 - i, enabled ? 0xFFEEEEEE : 0xFF777777);
        }
    }

    public boolean click(final double x, final double y) {
        if (bounds == null || entries.isEmpty() || !bounds.contains(x, y)) {
            return false;
        }
        // The arrow strips only step offset by one, and clamp keeps it in range. Any click inside
        // the bounds returns true, even in a gap between buttons.
        if (overflow() && x < bounds.x() + ARROW) {
            offset--;
        } else if (overflow() && x >= bounds.right() - ARROW) {
            offset++;
        } else {
            for (int i = 0; i < capacity() && offset + i < order.size(); i++) {
                if (button(i).contains(x, y)) {
                    select.accept(order.get(offset + i));
                    break;
                }
            }
        }
        clamp();
        return true;
    }

    public boolean scroll(final double x, final double y, final double amount) {
        if (bounds == null || entries.isEmpty() || !bounds.contains(x, y)) {
            return false;
        }
        // The cast truncates, so an amount of 1.0 moves one button left and any amount below 1 in
        // size does not move.
        offset += (int) -amount;
        clamp();
        return true;
    }
}
