/*
 * Turns a slot definition into a menu slot that reads and writes one index of an item handler. The
 * slot is placed within the screen bounds and is usable only while its visibility supplier returns
 * true. When the menu is open and the handler holds a reservation plan for the slot, the slot
 * shows only the part of the stack that is free to take. It keeps that shown copy in `pending`.
 * `setChanged` writes edits to that copy back through `set`, which adds the reserved items back on
 * top. Equality and hashing use the four constructor fields.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.SlotItemHandler;

import zone.moddev.mc.lib.api.capabilities.ItemStore;
import zone.moddev.mc.lib.api.capabilities.ReservationReceiver;
import zone.moddev.mc.lib.api.capabilities.ReservedSlots;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.SlotKind;
import zone.moddev.mc.lib.gui.runtime.slot.SlotAdapter;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;

public class ItemSlotElement implements SlotElement {
    private final Common common;
    private final int index;
    private final SlotKind kind;
    private final Appearance appearance;

    public ItemSlotElement(
            Common common,
            int index,
            SlotKind kind,
            Appearance appearance
    ) {
        Objects.requireNonNull(common);
        Objects.requireNonNull(appearance);
        Objects.requireNonNull(kind);
        // GHOST kinds are refused here, so no ItemSlotElement has a ghost kind.
        if (kind == SlotKind.GHOST) throw new IllegalArgumentException("Use GhostSlotElement");
        this.common = common;
        this.index = index;
        this.kind = kind;
        this.appearance = appearance;
    }

    @Override
    public MenuSlot createSlot(
            IItemHandlerModifiable storage,
            int local,
            Rect screenBounds,
            BooleanSupplier visible,
            BooleanSupplier menuOpen,
            Runnable ordinaryChanged
    ) {
        // pos[0] and pos[1] are the x and y for the new slot. Only UPGRADE kinds turn on the
        // one-item cap.
        var pos = itemPosition(screenBounds);
        return new MenuSlot(
                storage, local,
                pos[0], pos[1], visible, menuOpen,
                ordinaryChanged, kind == SlotKind.UPGRADE
        );
    }

    public static class MenuSlot extends SlotItemHandler implements SlotAdapter {
        private final BooleanSupplier visible;
        private final BooleanSupplier interacting;
        private final Runnable changed;
        private final boolean upgrade;
        /**
         * Holds the copy last returned by getItem while a reservation is active. It is cleared by
         * set, remove, endInteraction and the write-back in setChanged.
         */
        private ItemStack pending;
        private final int local;

        protected MenuSlot(
                IItemHandlerModifiable handler,
                int local,
                int x,
                int y,
                BooleanSupplier visible,
                BooleanSupplier interacting,
                Runnable changed,
                boolean upgrade
        ) {
            super(handler, local, x, y);
            this.local = local;
            this.visible = visible;
            this.interacting = interacting;
            this.changed = changed;
            this.upgrade = upgrade;
        }

        @Override
        public boolean isActive() { return visible.getAsBoolean(); }

        @Override
        public boolean mayPlace(ItemStack stack) { return isActive() && super.mayPlace(stack); }

        @Override
        public boolean mayPickup(Player player) {
            // If the handler reports any plan for this slot, the handler's own pickup check is
            // skipped. Visibility still applies.
            return isActive() && (!plan().isNone() || super.mayPickup(player));
        }

        @Override
        public int getMaxStackSize() {
            // Upgrade slots hold at most one item. Math.min keeps a lower handler limit, such as
            // 0, if the handler has one.
            return upgrade ? Math.min(1, super.getMaxStackSize()) : super.getMaxStackSize();
        }

        @Override
        public SlotPlan plan() {
            // A handler that does not implement ReservedSlots gives every slot the NONE plan.
            return getItemHandler() instanceof ReservedSlots r ? r.plan(local) : SlotPlan.NONE;
        }

        @Override
        public void applyPlan(SlotPlan plan) {
            // Plans sent to a handler that is not a ReservationReceiver are dropped.
            if (getItemHandler() instanceof ReservationReceiver client) client.setPlan(local, plan);
        }

        /**
         * Returns the handler only when the menu is open and this slot has a plan. A null result
         * makes getItem, set and setChanged behave like a plain SlotItemHandler.
         */
        private ReservedSlots reservation() {
            return interacting.getAsBoolean()
                    && getItemHandler() instanceof ReservedSlots r
                    && r.hasPlan(local)
                    ? r
                    : null;
        }

        private int locked(ReservedSlots r) {
            // Reserved count is the stack size minus what is free. For example, 20 held with 15
            // free gives 5 locked. The result is floored at 0 when more is free than held.
            return Math.max(0, super.getItem().getCount() - r.freeToTake(local));
        }

        @Override
        public ItemStack getItem() {
            var r = reservation();
            // Each call replaces pending with a new copy, so only edits to the most recently
            // returned stack are written back.
            if (r == null) return super.getItem();
            // While interacting, only the unreserved part is exposed; edits to it are written back on setChanged
            return this.pending = super.getItem().copyWithCount(r.freeToTake(local));
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Without a plan, the limit is the slot cap combined with the handler's per-stack
            // limit.
            if (!(getItemHandler() instanceof ReservedSlots r) || !r.hasPlan(local)) {
                return Math.min(getMaxStackSize(), super.getMaxStackSize(stack));
            }
            // With a plan, the reservation's maxHeld sets the limit, capped by the slot cap. While
            // the menu is open the locked items are taken off, so with maxHeld 64 and 5 locked the
            // player sees room for 59.
            var maximum = Math.min(getMaxStackSize(), r.maxHeld(local, stack));
            return Math.max(
                    0,
                    maximum - (interacting.getAsBoolean() ? locked(r) : 0)
            );
        }

        @Override
        public void set(ItemStack stack) {
            var r = reservation();
            var map = stack;
            if (r != null) {
                var locked = locked(r);
                if (locked > 0) {
                    // Reserved items stay in the slot on top of the new stack
                    var current = super.getItem();
                    // An empty stack keeps only the reserved items. A different item cannot sit on
                    // top of reserved items of another kind.
                    if (!stack.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) {
                        throw new IllegalArgumentException("Cannot replace reserved items");
                    }
                    // With 5 locked and 3 matching items placed, the handler receives 8.
                    map = current.copyWithCount(locked + stack.getCount());
                }
            }
            // Cleared before the write so the setChanged call below takes the notify branch and
            // does not loop back into set.
            pending = null;
            ((IItemHandlerModifiable) getItemHandler()).setStackInSlot(local, map);
            setChanged();
        }

        @Override
        public void setChanged() {
            // Pending is cleared before calling set. set then calls setChanged again, which takes
            // the notify branch, so the write-back runs once.
            if (pending != null && reservation() != null) {
                var next = pending;
                pending = null;
                set(next);
            } else {
                super.setChanged();
                // Handlers that implement ItemStore are told of the change as well as the slot's
                // own callback.
                if (getItemHandler() instanceof ItemStore s) s.markChanged();
                changed.run();
            }
        }

        @Override
        public ItemStack remove(int amount) {
            // Clears pending so an outdated shown copy is not written over the handler after items
            // leave the slot.
            pending = null;
            return super.remove(amount);
        }

        @Override
        public Optional<ItemStack> quickMove(Player player, Predicate<ItemStack> move) {
            // Slots without a plan return empty, so the caller handles the quick move instead.
            return plan().isNone() ? Optional.empty() : Optional.of(transferAvailable(player, move));
        }

        @Override
        public void endInteraction() { pending = null; }

        public ItemStack transferAvailable(Player player, Predicate<ItemStack> move) {
            // A simulated extraction of the plan's free amount gives how many items can actually
            // leave the slot.
            var limit = getItemHandler().extractItem(
                    local,
                    plan().free(super.getItem()),
                    true
            ).getCount();
            if (limit <= 0) return ItemStack.EMPTY;
            var source = super.getItem().copyWithCount(limit);
            var original = source.copy();
            // The predicate shrinks `source` by what it placed elsewhere. A false result moves
            // nothing.
            if (!move.test(source)) return ItemStack.EMPTY;
            // With a limit of 10 and 4 left in source, 6 are removed from the slot.
            var moved = limit - source.getCount();
            var result = remove(moved);
            onTake(player, result);
            // Returns the moved items as a copy of the stack taken before the move, so the caller
            // gets the item data and the moved count.
            return original.copyWithCount(moved);
        }
    }

    @Override
    public Common common() { return common; }

    @Override
    public int index() { return index; }

    @Override
    public SlotKind kind() { return kind; }

    @Override
    public Appearance appearance() { return appearance; }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        var other = (ItemSlotElement) object;
        return Objects.equals(common, other.common)
                && index == other.index
                && Objects.equals(kind, other.kind)
                && Objects.equals(appearance, other.appearance);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Combines the four fields with the 31-multiplier scheme, in the same field order that
        // equals compares them.
        hash = 31 * hash + Objects.hashCode(common);
        hash = 31 * hash + Integer.hashCode(index);
        hash = 31 * hash + Objects.hashCode(kind);
        hash = 31 * hash + Objects.hashCode(appearance);
        return hash;
    }

    @Override
    public String toString() {
        return "ItemSlotElement[common=" + common + ", index=" + index + ", kind=" + kind
                + ", appearance=" + appearance + "]";
    }
}
