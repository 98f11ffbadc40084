/*
 * Records every native slot a menu adds, with its owning element, role and inventory name, and
 * keeps each entry's list position equal to the slot's native index. The registrar rejects
 * repeated slots or elements and checks the index the menu assigned. Lookups by index or element
 * read these records. quickMove handles shift-click: an adapter slot may take over the move;
 * otherwise targets from the element, or the default rule, are filtered, merged into matching
 * stacks, then empty slots are filled.
 */
package zone.moddev.mc.lib.gui.runtime.slot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;

/** Menu-scoped declarations bound to individual native slot indices. */
public final class MenuSlots {
    public enum Role { MACHINE, AUXILIARY, PLAYER_STORAGE, EQUIPMENT }

    /**
     * One native slot implementation together with the semantic element that owns it.
     * Logical inventory slots map one-to-one to native slots.
     */
    public record Entry(Slot slot, SlotElement element, Role role, String inventory) {
        public Entry {
            Objects.requireNonNull(inventory);
        }

        /**
         * The inventory becomes "player" for elements marked as player inventory and "items"
         * otherwise, including when there is no element.
         */
        public Entry(Slot slot, SlotElement element, Role role) {
            this(slot, element, role,
                    element != null && element.playerInventory() ? "player" : "items");
        }
        public SlotPlan plan() {
            return slot instanceof SlotAdapter adapter ? adapter.plan() : SlotPlan.NONE;
        }
        /**
         * Only adapter slots sync reservations. With no element, only the MACHINE role qualifies;
         * otherwise the element decides.
         */
        public boolean reservations() {
            return slot instanceof SlotAdapter &&
                    (element == null ? role == Role.MACHINE : element.reservationSync(this));
        }
        public boolean overlay() { return element != null && element.reservationOverlay(this); }
    }

    public interface Registrar {
        int nextIndex();
        default void add(Slot slot, SlotElement element, Role role) {
            add(slot, element, role,
                    element != null && element.playerInventory() ? "player" : "items");
        }
        void add(Slot slot, SlotElement element, Role role, String inventory);
    }

    @FunctionalInterface
    public interface Move { boolean into(ItemStack stack, int from, int to, boolean simulate); }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * These are identity maps, so equal but distinct slots or elements count as different and
     * lookups need the exact instance.
     */
    private final Map<SlotElement, Slot> elements = new IdentityHashMap<>();
    private final Set<Slot> identities = Collections.newSetFromMap(new IdentityHashMap<>());

    public Registrar registrar(Consumer<Slot> add) {
        return new Registrar() {
            @Override public int nextIndex() { return entries.size(); }
            @Override public void add(Slot slot, SlotElement element, Role role, String inventory) {
                Objects.requireNonNull(slot); Objects.requireNonNull(role); Objects.requireNonNull(inventory);
                // Checked before the menu callback runs, so a rejected slot never reaches the
                // menu.
                if (!identities.add(slot) || element != null && elements.containsKey(element))
                    throw new IllegalArgumentException("Duplicate native slot contribution");
                // Capping entries below Short.MAX_VALUE keeps every index under the bound the
                // reservation codecs accept.
                if (entries.size() >= Short.MAX_VALUE) throw new IllegalArgumentException("Too many native menu slots");
                add.accept(slot);
                // Example: with 3 entries recorded, the added slot must report index 3, which
                // keeps entry positions equal to native indices.
                if (slot.index != entries.size()) throw new IllegalArgumentException("Native slot registrar changed slot numbering");
                entries.add(new Entry(slot, element, role, inventory));
                if (element != null) elements.put(element, slot);
            }
        };
    }

    public List<Entry> entries() { return List.copyOf(entries); }
    /**
     * Out-of-range indices, negative ones included, yield null instead of throwing.
     */
    public Entry entry(int index) { return index < 0 || index >= entries.size() ? null : entries.get(index); }
    public Slot slot(SlotElement element) { return Objects.requireNonNull(elements.get(element), "Element has no native slot"); }
    public SlotElement element(int index) {
        Entry entry = entry(index);
        return entry == null ? null : entry.element();
    }
    public SlotPlan plan(int index) {
        Entry entry = entry(index);
        return entry == null ? SlotPlan.NONE : entry.plan();
    }
    public boolean overlay(int index) {
        Entry entry = entry(index);
        return entry != null && entry.overlay();
    }

    public Map<Integer, ItemStack> hints(ScreenHost host) {
        LinkedHashMap<Integer, ItemStack> result = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (entry.element() == null) continue;
            // The stack is copied so the returned map holds its own stacks, and empty hints are
            // left out.
            ItemStack hint = entry.element().hint(host, entry.inventory()).copy();
            if (!hint.isEmpty()) result.put(entry.slot().index, hint);
        }
        return Collections.unmodifiableMap(result);
    }

    public void endInteraction() {
        for (Entry entry : entries) {
            if (entry.slot() instanceof SlotAdapter adapter) adapter.endInteraction();
        }
    }

    public ItemStack quickMove(Player player, int index,
                               Function<ItemStack, List<Slot>> destinations, Move mover) {
        Entry entry = entry(index);
        if (entry == null) return ItemStack.EMPTY;
        Slot source = entry.slot();
        if (!source.isActive() || !source.mayPickup(player) || !source.hasItem())
            return ItemStack.EMPTY;
        // Mutates the stack it is given and reports whether the count changed, so it works on the
        // slot's real stack or inside an adapter.
        Predicate<ItemStack> move = stack -> {
            SlotTransferContext context = new SlotTransferContext(entry, entries(),
                    stack, destinations);
            List<Slot> targets = entry.element() == null
                    ? SlotElement.defaultQuickMoveTargets(context)
                    : entry.element().quickMoveTargets(context);
            Set<Slot> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            // Keeps only slots registered here, other than the source, that are active and accept
            // the stack. Repeated instances are dropped and the first order is kept.
            List<Slot> filtered = targets.stream()
                    .filter(identities::contains)
                    .filter(slot -> slot != source && slot.isActive() && slot.mayPlace(stack))
                    .filter(seen::add).toList();
            int before = stack.getCount();
            // Merge into matching stacks first, then fill empty slots.
            for (Slot slot : filtered) {
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(slot.getItem(), stack))
                    mover.into(stack, slot.index, slot.index + 1, false);
            }
            for (Slot slot : filtered) if (!stack.isEmpty() && !slot.hasItem())
                mover.into(stack, slot.index, slot.index + 1, false);
            return stack.getCount() != before;
        };
        if (source instanceof SlotAdapter adapter) {
            // An empty Optional means the adapter declined, so the generic path below runs.
            Optional<ItemStack> handled = adapter.quickMove(player, move);
            if (handled.isPresent()) return handled.get();
        }
        ItemStack stack = source.getItem(), original = stack.copy();
        // If nothing moved, EMPTY is returned and the source is left untouched.
        if (!move.test(stack)) return ItemStack.EMPTY;
        // Example: with 64 items and 40 moved, 24 remain and the slot is marked changed. With all
        // 64 moved, setByPlayer clears the slot and is given the original.
        if (stack.isEmpty()) source.setByPlayer(ItemStack.EMPTY, original);
        else source.setChanged();
        source.onTake(player, stack);
        // Returns the pre-move copy, not what remains.
        return original;
    }
}
