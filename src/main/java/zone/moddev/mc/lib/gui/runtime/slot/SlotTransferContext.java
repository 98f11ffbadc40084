package zone.moddev.mc.lib.gui.runtime.slot;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Snapshot of a slot quick-transfer: source entry, all entries and a copy of the moved stack. */
public final class SlotTransferContext {
    private final MenuSlots.Entry source;
    private final List<MenuSlots.Entry> entries;
    private final ItemStack stack;
    private final Function<ItemStack, List<Slot>> destinations;

    public SlotTransferContext(MenuSlots.Entry source, List<MenuSlots.Entry> entries,
                               ItemStack stack, Function<ItemStack, List<Slot>> destinations) {
        this.source = Objects.requireNonNull(source);
        // List.copyOf rejects null entries and keeps later changes to the caller's list out of
        // this snapshot.
        this.entries = List.copyOf(entries);
        // The stack is copied here and again on every read, so no caller can change the stack the
        // snapshot holds.
        this.stack = stack.copy();
        this.destinations = Objects.requireNonNull(destinations);
    }

    public MenuSlots.Entry source() { return source; }
    public List<MenuSlots.Entry> entries() { return entries; }
    public ItemStack stack() { return stack.copy(); }

    /** Machine slots that may receive the stack, as an immutable list. */
    public List<Slot> machineDestinations() {
        // The function gets its own copy of the stack, and its result is copied so later changes
        // to that list do not show here.
        return List.copyOf(destinations.apply(stack.copy()));
    }
}
