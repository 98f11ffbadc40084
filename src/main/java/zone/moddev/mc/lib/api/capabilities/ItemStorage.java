/*
 * Fixed-size item handler that adds per-slot roles, limits, filters, insertion rules and unique
 * string slot IDs on top of PlannedItemHandler. Configuration and content changes raise a revision
 * counter, and markChanged also fires a ChangeSignal and an onChange callback. Saving tags each
 * item with its slot ID; loading places entries by ID, or by a remapped index when they have none,
 * merges them up to the slot limit and moves whatever does not fit into a recovery list that is
 * later handed off with dropAll or recover.
 */
package zone.moddev.mc.lib.api.capabilities;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

import zone.moddev.mc.lib.api.util.ChangeSignal;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;

public class ItemStorage extends PlannedItemHandler implements ItemStore {

    private final ChangeSignal changes = new ChangeSignal();

    public ChangeSignal changes() {
        return changes;
    }

    /**
     * As an ItemStore, flat and local slots coincide: this returns itself after a bounds check and
     * localSlot returns the checked index.
     */
    @Override
    public ItemStorage storage(int slot) {
        checked(slot);
        return this;
    }

    @Override
    public int localSlot(int slot) {
        return checked(slot);
    }

    public String slotId(int slot) {
        return slotIds[checked(slot)];
    }

    /**
     * One callback only; onChange replaces it.
     */
    private Runnable onChange = () -> {
    };
    /**
     * True only while insertResult runs, letting isItemValid skip role and filter checks.
     */
    private boolean bypass;
    private IntUnaryOperator pendingClaims = slot -> 0;

    /**
     * Marks the storage changed because pendingTake results may now differ.
     */
    public ItemStorage pendingClaims(IntUnaryOperator claims) {
        this.pendingClaims = Objects.requireNonNull(claims);
        markChanged();
        return this;
    }

    @Override
    protected int pendingTake(int slot) {
        // Only output slots hold back claimed amounts
        return roles[checked(slot)] == Role.OUTPUT ? pendingClaims.applyAsInt(slot) : 0;
    }

    private final Role[] roles;
    private final String[] slotIds;
    private long revision;
    private final int[] limits;
    private final Predicate<ItemStack>[] filters;
    /**
     * insertionRules accumulate through restrict while filters are replaced by filter; isItemValid
     * needs both to pass.
     */
    private final Predicate<ItemStack>[] insertionRules;
    private final ListTag recovery = new ListTag();

    /**
     * Rejects blank IDs and IDs held by another slot; setting a slot's own ID again is allowed.
     */
    public ItemStorage slotId(int slot, String id) {
        checked(slot);
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Empty slot ID");
        }
        for (int i = 0; i < slotIds.length; i++) {
            if (i != slot && id.equals(slotIds[i])) {
                throw new IllegalArgumentException("Duplicate slot ID: " + id);
            }
        }
        slotIds[slot] = id;
        return this;
    }

    /**
     * ANDs onto each slot's existing rule, so restrictions can only narrow what is accepted.
     */
    @Override
    public ItemStorage restrict(Predicate<ItemStack> filter, int... slots) {
        for (int slot : slots) {
            insertionRules[checked(slot)] = insertionRules[slot].and(filter);
        }
        revision++;
        return this;
    }

    /**
     * Stores a copy so the caller's stack and the slot stay separate.
     */
    @Override
    public void restoreStack(int slot, ItemStack stack) {
        setStackInSlot(slot, stack.copy());
    }

    public ListTag recoveryContents() {
        return recovery.copy();
    }

    public void recover(Consumer<CompoundTag> receiver) {
        StorageRecovery.handoff(recovery, "mmdlib:items", "item", receiver);
        markChanged();
    }

    /**
     * Writes stacks directly instead of through setStackInSlot, so a single markChanged follows
     * the whole reset; plans go back to NONE as well.
     */
    @Override
    public void clear() {
        recovery.clear();
        for (int slot = 0; slot < getSlots(); slot++) {
            setPlan(slot, SlotPlan.NONE);
            stacks.set(slot, ItemStack.EMPTY);
        }
        markChanged();
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        var tag = super.serializeNBT(provider);
        for (Tag value : tag.getList("Items", Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag) value;
            int slot = entry.getInt("Slot");
            if (inRange(slot) && slotIds[slot] != null) {
                entry.putString("SlotId", slotIds[slot]);
            }
        }
        tag.put("Recovery", recovery.copy());
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        deserializeNBT(provider, tag, IntUnaryOperator.identity());
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag,
            IntUnaryOperator legacySlots) {
        // Earlier recovery entries are replayed with the items, so they land in slots once there
        // is room.
        var entries = tag.getList("Items", Tag.TAG_COMPOUND).copy();
        entries.addAll(tag.getList("Recovery", Tag.TAG_COMPOUND).copy());
        recovery.clear();
        for (int i = 0; i < getSlots(); i++) {
            stacks.set(i, ItemStack.EMPTY);
        }
        for (Tag value : entries) {
            var entry = (CompoundTag) value;
            int slot = entry.getInt("Slot");
            // A saved ID overrides the index; if no slot has that ID, slot stays -1 and the entry
            // goes to recovery.
            if (entry.contains("SlotId")) {
                slot = -1;
                for (int i = 0; i < slotIds.length; i++) {
                    if (entry.getString("SlotId").equals(slotIds[i])) {
                        slot = i;
                        break;
                    }
                }
            } else {
                // The remapped index and its ID are written back into the entry so a recovered
                // copy carries them.
                slot = legacySlots.applyAsInt(slot);
                entry.putInt("Slot", slot);
                if (inRange(slot) && slotIds[slot] != null) {
                    entry.putString("SlotId", slotIds[slot]);
                }
            }
            var stack = ItemStack.parseOptional(provider, entry);
            // Empty stacks, missing slots and slots holding a different item send the entry to
            // recovery; a matching item merges with what earlier entries placed.
            if (stack.isEmpty() || !inRange(slot) || !stacks.get(slot).isEmpty()
                    && !ItemStack.isSameItemSameComponents(stacks.get(slot), stack)) {
                if (!entry.isEmpty()) {
                    recovery.add(entry.copy());
                }
                continue;
            }
            int held = stacks.get(slot).getCount();
            // Limit 99, max stack size 64, 40 held, 30 incoming: room is min(99, 64) - 40 = 24, so
            // 24 are added and a copy with count 6 goes to recovery.
            int accepted = Math.min(stack.getCount(),
                    Math.max(0, Math.min(getSlotLimit(slot), stack.getMaxStackSize()) - held));
            stacks.set(slot, stack.copyWithCount(held + accepted));
            if (accepted < stack.getCount()) {
                var extra = entry.copy();
                extra.putInt("count", stack.getCount() - accepted);
                recovery.add(extra);
            }
        }
        onLoad();
        markChanged();
    }

    @Override
    public long revision() {
        // Also changes when the reservation plans' revision does.
        return revision + reservationPlans().revision();
    }

    @Override
    public void markChanged() {
        revision++;
        changes.changed();
        onChange.run();
    }

    /**
     * Defaults: STORAGE role, limit 99, filters and rules accepting everything, no slot ID.
     */
    public ItemStorage(int size) {
        super(size);
        roles = new Role[size];
        limits = new int[size];
        filters = new Predicate[size];
        insertionRules = new Predicate[size];
        slotIds = new String[size];
        Arrays.fill(roles, Role.STORAGE);
        Arrays.fill(limits, 99);
        Arrays.fill(filters, (Predicate<ItemStack>) stack -> true);
        Arrays.fill(insertionRules, (Predicate<ItemStack>) stack -> true);
    }

    public ItemStorage onChange(Runnable onChange) {
        this.onChange = onChange;
        return this;
    }

    public ItemStorage role(Role role, int... slots) {
        revision++;
        for (int slot : slots) {
            roles[checked(slot)] = role;
        }
        return this;
    }

    public ItemStorage filter(Predicate<ItemStack> filter, int... slots) {
        revision++;
        for (int slot : slots) {
            filters[checked(slot)] = filter;
        }
        return this;
    }

    /**
     * Fires the ChangeSignal but, unlike markChanged, not the onChange callback.
     */
    public ItemStorage limit(int limit, int... slots) {
        revision++;
        for (int slot : slots) {
            limits[checked(slot)] = limit;
        }
        changes.changed();
        return this;
    }

    @Override
    public Role role(int slot) {
        return roles[checked(slot)];
    }

    /**
     * The finally block clears bypass even when the insert throws.
     */
    @Override
    public ItemStack insertResult(int slot, ItemStack stack, boolean simulate) {
        bypass = true;
        try {
            return insertItem(slot, stack, simulate);
        } finally {
            bypass = false;
        }
    }

    /**
     * True only when a simulated insert, ignoring role and filters, would take the whole stack.
     */
    public boolean fits(int slot, ItemStack stack) {
        return insertResult(slot, stack, true).isEmpty();
    }

    /**
     * Keeps the size fixed once the per-slot arrays exist; while the superclass constructor runs
     * roles is still null, so the requested size is used then.
     */
    @Override
    public void setSize(int size) {
        super.setSize(roles == null ? size : roles.length);
    }

    /**
     * OUTPUT slots refuse ordinary insertion; only insertResult gets past this check.
     */
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        boolean allowed = bypass || roles[slot] != Role.OUTPUT
                && filters[slot].test(stack) && insertionRules[slot].test(stack);
        return allowed && super.isItemValid(slot, stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return limits[slot];
    }

    protected void onContentsChanged(int slot) {
        markChanged();
    }

    public void dropAll(Level level, BlockPos pos) {
        for (int i = 0; i < getSlots(); i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), getStackInSlot(i));
            stacks.set(i, ItemStack.EMPTY);
        }
        markChanged();
    }

    /**
     * Recovery is handed off before the slots are emptied into the world.
     */
    @Override
    public void dropAll(Level level, BlockPos pos, Consumer<CompoundTag> recoverResources) {
        recover(recoverResources);
        dropAll(level, pos);
    }

    public IItemHandler view(IoMode mode) {
        return view(() -> mode);
    }

    public IItemHandler view(Supplier<IoMode> mode) {
        return view(slot -> mode.get());
    }

    /**
     * Out-of-range slots read as empty with limit 0. Insertion and extraction need both the slot's
     * role and the mode for that slot to allow them, and insertion still passes isItemValid.
     */
    @Override
    public IItemHandler view(IntFunction<IoMode> mode) {
        return new IItemHandler() {
            @Override
            public int getSlots() {
                return ItemStorage.this.getSlots();
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return inRange(slot) ? ItemStorage.this.getStackInSlot(slot) : ItemStack.EMPTY;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (!inRange(slot) || !roles[slot].canInsert() || !mode.apply(slot).canInsert()) {
                    return stack;
                }
                return ItemStorage.this.insertItem(slot, stack, simulate);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                if (!inRange(slot) || !roles[slot].canExtract() || !mode.apply(slot).canExtract()) {
                    return ItemStack.EMPTY;
                }
                return ItemStorage.this.extractItem(slot, amount, simulate);
            }

            @Override
            public int getSlotLimit(int slot) {
                return inRange(slot) ? ItemStorage.this.getSlotLimit(slot) : 0;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return inRange(slot) && roles[slot].canInsert() && mode.apply(slot).canInsert()
                        && ItemStorage.this.isItemValid(slot, stack);
            }
        };
    }

    private boolean inRange(int slot) {
        return slot >= 0 && slot < getSlots();
    }

    /**
     * Returns the slot so callers can index with it inline.
     */
    private int checked(int slot) {
        if (!inRange(slot)) {
            throw new IndexOutOfBoundsException("Slot " + slot + " not in [0," + getSlots() + ")");
        }
        return slot;
    }
}
