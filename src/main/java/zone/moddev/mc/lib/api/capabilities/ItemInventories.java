/*
 * Presents several named ItemStorage instances as one flat item handler: each flat slot maps
 * through an Address to an inventory name and a local slot, and every slot call is forwarded to
 * the owning storage with that local index. Flat order is fixed at construction, either inventory
 * by inventory or, through partition, in the order names appear. Saving writes each inventory
 * under its name. Loading rewrites every entry's slot ID as "inventory::id", replays all entries
 * through one temporary flat ItemStorage and copies the result back, so items that cannot be
 * placed collect in a shared recovery list. migrateLayout registrations must be made before
 * loading for them to take effect.
 */
package zone.moddev.mc.lib.api.capabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

import zone.moddev.mc.lib.machine.inventory.SlotPlan;

/**
 * Slot arguments are flat indexes; out-of-range ones throw from the address lookup, except in
 * hasPlan and the view, which treat them as absent.
 */
public final class ItemInventories implements ItemStore {

    /**
     * Records compare by value, so an Address works directly as the key in indexes.
     */
    public record Address(String inventory, int slot) {
    }

    private final Map<String, ItemStorage> inventories;
    private final List<Address> addresses;
    private final Map<Address, Integer> indexes;
    /**
     * Entries that could not be placed during the last load; replaced as a whole at the end of
     * deserializeNBT and saved under "Recovery".
     */
    private ListTag recovery = new ListTag();
    /**
     * Per inventory name, the current addresses that old local slots 0..n-1 move to when a save of
     * that inventory with n slots is loaded.
     */
    private final Map<String, List<Address>> legacyLayouts = new HashMap<>();

    /**
     * Records that old slot i of the named inventory now lives at targets.get(i). Rejected when
     * targets is empty, names an unknown address or repeats one, or when the inventory still
     * exists with the same slot count, since the saved Size could then not tell old from current.
     * Each name may be registered once.
     */
    public ItemInventories migrateLayout(String inventory, List<Address> targets) {
        if (targets.isEmpty() || targets.stream().anyMatch(target -> !indexes.containsKey(target))
                || targets.stream().distinct().count() != targets.size() || inventories.containsKey(inventory)
                && inventories.get(inventory).getSlots() == targets.size()) {
            throw new IllegalArgumentException(
                    "Migration must identify a distinct old layout and unique current slots");
        }
        if (legacyLayouts.putIfAbsent(inventory, List.copyOf(targets)) != null) {
            throw new IllegalArgumentException("Duplicate inventory migration: " + inventory);
        }
        return this;
    }

    /**
     * For {a: 2 slots, b: 1 slot} the flat order is a:0, a:1, b:0.
     */
    public ItemInventories(Map<String, ItemStorage> inventories) {
        this(inventories, inventories.entrySet().stream()
                .flatMap(entry -> IntStream.range(0, entry.getValue().getSlots())
                        .mapToObj(slot -> new Address(entry.getKey(), slot)))
                .toList());
    }

    /**
     * Names must be 1 to 64 characters from lowercase letters, digits, underscore, dot and hyphen,
     * so they never contain the "::" separator used in qualified slot IDs; the same storage may
     * not appear under two names.
     */
    private ItemInventories(Map<String, ItemStorage> inventories, List<Address> addresses) {
        var copy = new LinkedHashMap<String, ItemStorage>();
        inventories.forEach((name, storage) -> {
            if (name == null || !name.matches("[a-z0-9_.-]{1,64}")) {
                throw new IllegalArgumentException("Invalid inventory name: " + name);
            }
            if (copy.containsValue(storage)) {
                throw new IllegalArgumentException("Inventory already registered");
            }
            copy.put(name, Objects.requireNonNull(storage));
        });
        this.inventories = Collections.unmodifiableMap(copy);
        this.addresses = List.copyOf(addresses);
        var addressMap = new HashMap<Address, Integer>();
        for (int i = 0; i < addresses.size(); i++) {
            addressMap.put(addresses.get(i), i);
        }
        this.indexes = Map.copyOf(addressMap);
    }

    /**
     * One new ItemStorage per distinct name, sized by how often the name occurs. For ["in", "out",
     * "in"] the flat slots are in:0, out:0, in:1, giving "in" 2 slots and "out" 1.
     */
    public static ItemInventories partition(List<String> names) {
        var sizes = new LinkedHashMap<String, Integer>();
        var addresses = new ArrayList<Address>();
        for (String name : names) {
            // Counts earlier occurrences of the name, which makes it this occurrence's local slot.
            int local = sizes.getOrDefault(name, 0);
            addresses.add(new Address(name, local));
            sizes.put(name, local + 1);
        }
        var stores = new LinkedHashMap<String, ItemStorage>();
        sizes.forEach((name, size) -> stores.put(name, new ItemStorage(size)));
        return new ItemInventories(stores, addresses);
    }

    public Map<String, ItemStorage> inventories() {
        return inventories;
    }

    public ItemStorage inventory(String name) {
        var storage = inventories.get(name);
        if (storage == null) {
            throw new IllegalArgumentException("Unknown inventory: " + name);
        }
        return storage;
    }

    /**
     * Throws IndexOutOfBoundsException outside [0, getSlots()).
     */
    public Address address(int slot) {
        return addresses.get(slot);
    }

    public int index(String inventory, int slot) {
        return indexes.getOrDefault(new Address(inventory, slot), -1);
    }

    @Override
    public ItemStorage storage(int slot) {
        return inventory(address(slot).inventory());
    }

    @Override
    public int localSlot(int slot) {
        return address(slot).slot();
    }

    @Override
    public int getSlots() {
        return addresses.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return storage(slot).getStackInSlot(localSlot(slot));
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        storage(slot).setStackInSlot(localSlot(slot), stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return storage(slot).insertItem(localSlot(slot), stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return storage(slot).extractItem(localSlot(slot), amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        return storage(slot).getSlotLimit(localSlot(slot));
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return storage(slot).isItemValid(localSlot(slot), stack);
    }

    @Override
    public Role role(int slot) {
        return storage(slot).role(localSlot(slot));
    }

    /**
     * The slots of one call may lie in several storages; each is routed to its own.
     */
    public ItemInventories role(Role role, int... slots) {
        for (int slot : slots) {
            storage(slot).role(role, localSlot(slot));
        }
        return this;
    }

    public ItemInventories limit(int limit, int... slots) {
        for (int slot : slots) {
            storage(slot).limit(limit, localSlot(slot));
        }
        return this;
    }

    public ItemInventories slotId(int slot, String id) {
        storage(slot).slotId(localSlot(slot), id);
        return this;
    }

    @Override
    public ItemInventories restrict(Predicate<ItemStack> filter, int... slots) {
        for (int slot : slots) {
            storage(slot).restrict(filter, localSlot(slot));
        }
        return this;
    }

    /**
     * Installs the same runnable on every storage, replacing whatever each had before.
     */
    public ItemInventories onChange(Runnable changed) {
        inventories.values().forEach(storage -> storage.onChange(changed));
        return this;
    }

    @Override
    public ItemStack insertResult(int slot, ItemStack stack, boolean simulate) {
        return storage(slot).insertResult(localSlot(slot), stack, simulate);
    }

    @Override
    public void restoreStack(int slot, ItemStack stack) {
        storage(slot).restoreStack(localSlot(slot), stack);
    }

    /**
     * An increase in any storage's revision changes the sum.
     */
    @Override
    public long revision() {
        return inventories.values().stream().mapToLong(ItemStorage::revision).sum();
    }

    @Override
    public void markChanged() {
        inventories.values().forEach(ItemStorage::markChanged);
    }

    @Override
    public SlotPlan plan(int slot) {
        return storage(slot).plan(localSlot(slot));
    }

    public void setPlan(int slot, SlotPlan plan) {
        storage(slot).setPlan(localSlot(slot), plan);
    }

    @Override
    public boolean hasPlan(int slot) {
        return slot >= 0 && slot < getSlots() && storage(slot).hasPlan(localSlot(slot));
    }

    @Override
    public int freeToTake(int slot) {
        return storage(slot).freeToTake(localSlot(slot));
    }

    @Override
    public int maxHeld(int slot, ItemStack stack) {
        return storage(slot).maxHeld(localSlot(slot), stack);
    }

    /**
     * Also empties the shared recovery list.
     */
    @Override
    public void clear() {
        recovery.clear();
        inventories.values().forEach(ItemStorage::clear);
    }

    /**
     * Out-of-range slots read as empty, refuse insertion and yield nothing. Insertion, extraction
     * and validity pass through the owning storage's view with the mode for the flat slot, so that
     * storage's slot role and the mode must both allow the operation.
     */
    @Override
    public IItemHandler view(IntFunction<IoMode> mode) {
        return new IItemHandler() {
            private boolean valid(int slot) {
                return slot >= 0 && slot < getSlots();
            }

            private IItemHandler port(int slot) {
                return storage(slot).view(mode.apply(slot));
            }

            @Override
            public int getSlots() {
                return ItemInventories.this.getSlots();
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return valid(slot) ? ItemInventories.this.getStackInSlot(slot) : ItemStack.EMPTY;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return valid(slot)
                        ? port(slot).insertItem(localSlot(slot), stack, simulate)
                        : stack;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return valid(slot)
                        ? port(slot).extractItem(localSlot(slot), amount, simulate)
                        : ItemStack.EMPTY;
            }

            @Override
            public int getSlotLimit(int slot) {
                return valid(slot) ? ItemInventories.this.getSlotLimit(slot) : 0;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return valid(slot) && port(slot).isItemValid(localSlot(slot), stack);
            }
        };
    }

    /**
     * Default IDs are assigned first so every saved item carries a SlotId the loader can match.
     */
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        assignDefaultSlotIds();
        var result = new CompoundTag();
        var named = new CompoundTag();
        inventories.forEach((name, storage) -> named.put(name, storage.serializeNBT(registries)));
        result.put("Inventories", named);
        result.put("Recovery", recovery.copy());
        return result;
    }

    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        deserializeNBT(registries, tag, IntUnaryOperator.identity());
    }

    /**
     * Handles both the named format and a flat one with top-level Items. legacySlots is applied
     * only when there is no Inventories compound, and then only to entries lacking a SlotId.
     */
    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag,
            IntUnaryOperator legacySlots) {
        assignDefaultSlotIds();
        var entries = tag.getList("Items", Tag.TAG_COMPOUND).copy();
        entries.addAll(tag.getList("Recovery", Tag.TAG_COMPOUND).copy());
        // Qualify flat slot IDs with their inventory name when they match exactly one slot
        for (Tag value : entries) {
            var entry = (CompoundTag) value;
            String id = entry.getString("SlotId");
            if (id.isEmpty() || id.contains("::")) {
                continue;
            }
            // -1 means no match, a flat index means exactly one, -2 means ambiguous. If two
            // inventories both use the default ID "0", the entry keeps the bare "0", matches no
            // qualified ID below and ends in recovery.
            int found = -1;
            for (int i = 0; i < getSlots(); i++) {
                if (id.equals(storage(i).slotId(localSlot(i)))) {
                    found = found == -1 ? i : -2;
                }
            }
            if (found >= 0) {
                entry.putString("SlotId", address(found).inventory() + "::" + id);
            }
        }
        var named = tag.getCompound("Inventories");
        for (String name : named.getAllKeys()) {
            var saved = named.getCompound(name);
            var layout = legacyLayouts.get(name);
            // A registered layout is used only when the saved Size equals its length.
            boolean migrate = layout != null && saved.getInt("Size") == layout.size();
            ListTag values = saved.getList("Items", Tag.TAG_COMPOUND).copy();
            values.addAll(saved.getList("Recovery", Tag.TAG_COMPOUND).copy());
            for (Tag value : values) {
                var entry = (CompoundTag) value;
                int local = entry.getInt("Slot");
                // Only entries whose ID is absent or still the default local number are remapped;
                // custom IDs load by name. With targets [b:0, b:1, c:0], old slot 2 becomes the
                // flat index of c:0 with ID "c::" plus c:0's ID.
                if (migrate && local >= 0 && local < layout.size()
                        && (!entry.contains("SlotId")
                        || entry.getString("SlotId").equals(Integer.toString(local)))) {
                    var target = layout.get(local);
                    entry.putInt("Slot", index(target.inventory(), target.slot()));
                    entry.putString("SlotId", target.inventory() + "::"
                            + inventories.get(target.inventory()).slotId(target.slot()));
                    entries.add(entry);
                } else {
                    // Slot becomes the flat index, or -1 if the slot no longer exists; the
                    // qualified SlotId is what the temporary storage matches on.
                    int current = index(name, local);
                    entry.putInt("Slot", current);
                    entry.putString("SlotId", name + "::" + (entry.contains("SlotId")
                            ? entry.getString("SlotId") : Integer.toString(local)));
                    entries.add(entry);
                }
            }
        }
        // Mirrors every flat slot's qualified ID and limit, so ItemStorage's merge and overflow
        // rules apply across all inventories at once.
        var migration = new ItemStorage(getSlots());
        for (int i = 0; i < getSlots(); i++) {
            String id = storage(i).slotId(localSlot(i));
            if (id != null) {
                migration.slotId(i, address(i).inventory() + "::" + id);
            }
            migration.limit(getSlotLimit(i), i);
        }
        var flat = new CompoundTag();
        flat.put("Items", entries);
        migration.deserializeNBT(registries, flat, named.isEmpty() ? legacySlots : IntUnaryOperator.identity());
        // clear() also empties recovery, so it must run before recovery is taken from the
        // temporary storage.
        clear();
        for (int i = 0; i < getSlots(); i++) {
            restoreStack(i, migration.getStackInSlot(i));
        }
        recovery = migration.recoveryContents();
    }

    public ListTag recoveryContents() {
        return recovery.copy();
    }

    /**
     * Gives each slot without an ID its index as text, adding leading underscores until unused in
     * that storage; if slot 1 is already named "0", slot 0 gets "_0".
     */
    private void assignDefaultSlotIds() {
        for (var storage : inventories.values()) {
            var used = new HashSet<String>();
            for (int i = 0; i < storage.getSlots(); i++) {
                if (storage.slotId(i) != null) {
                    used.add(storage.slotId(i));
                }
            }
            for (int i = 0; i < storage.getSlots(); i++) {
                if (storage.slotId(i) == null) {
                    String id = Integer.toString(i);
                    while (!used.add(id)) {
                        id = "_" + id;
                    }
                    storage.slotId(i, id);
                }
            }
        }
    }

    /**
     * Shared recovery entries are handed off before each storage drops its items and its own
     * recovery.
     */
    @Override
    public void dropAll(Level level, BlockPos pos, Consumer<CompoundTag> receiver) {
        StorageRecovery.handoff(recovery, "mmdlib:items", "item", receiver);
        inventories.values().forEach(storage -> storage.dropAll(level, pos, receiver));
    }
}
