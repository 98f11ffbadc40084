/*
 * Holds the addon and filter items that configure a block's automation, with one eight-slot
 * storage per resource group: the first four slots hold addons and the last four hold filters
 * paired with them by column. Each slot write goes through validation, marks the group dirty and
 * bumps per-column counters, and revalidate later ejects conflicting addons and orphaned filters
 * into a recovery list that recover gives back to a player or drops. Edits to filters are
 * optimistic and only succeed when the caller's counters still match. The same object keeps
 * per-side IO modes, transfer state tags, an energy refund still owed, and neighbour capability
 * caches, and save/load round-trips all of it while the loading flag suppresses checks and change
 * tracking during bulk writes.
 */
package zone.moddev.mc.lib.api.automation;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;

import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.api.capabilities.ItemStorage;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.api.capabilities.SideConfig;

public final class AutomationInventory {
    /**
     * The slot arithmetic assumes SLOTS_PER_GROUP is twice COLUMNS, so filterSlot (addon slot plus
     * COLUMNS) lands in the second half of the same group.
     */
    public static final int COLUMNS = 4;
    public static final int SLOTS_PER_GROUP = 8;
    public static final int MAX_GROUPS = 256;

    private final BlockEntity owner;
    private final List<ResourceGroup<?>> groups;
    /**
     * Maps each group id to its position in groups; the constructor rejects repeated ids, so each
     * id has exactly one index.
     */
    private final Map<String, Integer> ids = new LinkedHashMap<>();
    /**
     * Per resource type, maps a member index to the single group that owns it; members claimed by
     * several groups of one type are left out, so the fast mode lookup reports them as DISABLED.
     */
    private final Map<ResourceType<?>, Int2ObjectOpenHashMap<ResourceGroup<?>>> members =
            new IdentityHashMap<>();
    /**
     * Groups whose addon and filter pairing must be rechecked by revalidate; bits are set on slot
     * changes, edits and invalidateAddons.
     */
    private final BitSet dirtyGroups = new BitSet();
    private long viewRevision;
    /**
     * Energy that a buffer could not take back yet; settleRefund retries it and save persists it.
     */
    private long refund;
    /**
     * Level the neighbour caches were built for; a different level clears them, since caches are
     * tied to one level.
     */
    private ServerLevel cacheLevel;
    private final Map<BlockCapability<?, Direction>, EnumMap<Direction, BlockCapabilityCache<?, Direction>>> neighbours =
            new IdentityHashMap<>();
    /**
     * Indexed by group * COLUMNS + column; bumped on any addon or filter change and on detach, so
     * a stale edit of that column fails.
     */
    private final long[] generation;
    /**
     * Same indexing as generation, but bumped only when filter content changes, which lets callers
     * tell a filter edit apart from an addon swap.
     */
    private final long[] revision;
    /**
     * Items taken out of slots or loaded with excess counts, waiting for recover to hand them to a
     * player or drop them; save persists them.
     */
    private final List<ItemStack> recovery = new ArrayList<>();
    /**
     * Saved group tags whose ids match no current group; save writes them back unchanged and
     * dropAll turns their contents into items.
     */
    private CompoundTag unknown = new CompoundTag();
    /**
     * Transfer state per column, keyed "groupId/column".
     */
    private CompoundTag transfers = new CompoundTag();
    /**
     * While true, slot writes skip role validation, filter detaching, dirty marking and counter
     * bumps.
     */
    private boolean loading;

    private final ItemInventories slots;

    public AutomationInventory(BlockEntity owner, List<ResourceGroup<?>> groups) {
        // Checked before the counter arrays are sized from the group count.
        if (groups.size() > MAX_GROUPS) {
            throw new IllegalArgumentException("Group count");
        }
        this.owner = Objects.requireNonNull(owner);
        this.groups = List.copyOf(groups);
        this.generation = new long[groups.size() * COLUMNS];
        this.revision = new long[generation.length];
        var owners = new HashSet<String>();
        var duplicates = new HashSet<String>();
        for (int i = 0; i < groups.size(); i++) {
            var group = groups.get(i);
            if (ids.putIfAbsent(group.id(), i) != null) {
                throw new IllegalArgumentException("Duplicate group ID");
            }
            for (int member : group.members()) {
                // A member number may belong to only one group per resource type and inventory
                // name; the same member in different inventories is allowed here.
                if (!owners.add(group.type().id() + "/" + group.inventory() + "/" + member)) {
                    throw new IllegalArgumentException("Overlapping resource membership: " + group.id());
                }
            }
            var index = members.computeIfAbsent(group.type(), ignored -> new Int2ObjectOpenHashMap<>());
            // Keys ignore the inventory, so two groups of one type sharing a member under
            // different inventories make it ambiguous: the first group is stored, the second
            // removes it and records the key, and any later group with that member is skipped
            // instead of being re-added.
            for (int member : group.members()) {
                var key = group.type().id() + "/" + member;
                if (index.containsKey(member)) {
                    index.remove(member);
                    duplicates.add(key);
                } else if (!duplicates.contains(key)) {
                    index.put(member, group);
                }
            }
            // A side mode change both bumps the view revision and invalidates capabilities at the
            // owner's position so neighbours query the block again.
            group.sides().onChange(() -> {
                viewChanged();
                if (owner.getLevel() != null) {
                    owner.getLevel().invalidateCapabilities(owner.getBlockPos());
                }
            });
        }
        var inventories = new LinkedHashMap<String, ItemStorage>();
        for (int g = 0; g < groups.size(); g++) {
            int groupIndex = g;
            inventories.put(groups.get(g).id(), new ItemStorage(SLOTS_PER_GROUP) {
                @Override
                public int getSlotLimit(int slot) {
                    // Each slot holds at most one item, matching the single-item rule in
                    // setStackInSlot.
                    return 1;
                }

                @Override
                public boolean isItemValid(int slot, ItemStack stack) {
                    // The storage's local slot is turned into the global index that accepts
                    // expects, e.g. group 2, slot 5 gives 21.
                    return accepts(groupIndex * SLOTS_PER_GROUP + slot, stack);
                }

                @Override
                public void setStackInSlot(int slot, ItemStack s) {
                    if (s.getCount() > 1) {
                        throw new IllegalArgumentException("One addon/filter per slot");
                    }
                    // Loading skips role checks because slots are filled one by one and addons may
                    // briefly conflict until revalidate runs.
                    if (!loading && !s.isEmpty() && !accepts(groupIndex * SLOTS_PER_GROUP + slot, s)) {
                        throw new IllegalArgumentException("Incompatible or duplicate addon/filter role");
                    }
                    // Replacing an addon first moves its column's filter to recovery, since the
                    // filter was accepted for the old addon.
                    if (!loading && slot % SLOTS_PER_GROUP < COLUMNS) {
                        detach(groupIndex, slot % COLUMNS);
                    }
                    super.setStackInSlot(slot, s);
                }

                @Override
                protected void onContentsChanged(int slot) {
                    if (loading) {
                        return;
                    }
                    int group = groupIndex;
                    // slot % COLUMNS gives the column for both halves, e.g. slot 1 and filter slot
                    // 5 both map to column 1.
                    int column = slot % COLUMNS;
                    dirtyGroups.set(group);
                    int key = group * COLUMNS + column;
                    // An addon change bumps only generation and detaches a filter whose addon is
                    // gone; a filter change bumps both counters.
                    if (slot % SLOTS_PER_GROUP < COLUMNS) {
                        generation[key]++;
                        var addon = addon(group, column);
                        var filter = AutomationInventory.this.filter(group, column);
                        if (!filter.isEmpty() && addon.isEmpty()) {
                            detach(group, column);
                        }
                    } else {
                        generation[key]++;
                        revision[key]++;
                    }
                    viewChanged();
                }
            });
        }
        // The combined handler is addressed with global indices group * SLOTS_PER_GROUP + slot
        // throughout this class.
        this.slots = new ItemInventories(inventories);
    }

    public BlockEntity owner() {
        return owner;
    }

    public List<ResourceGroup<?>> groups() {
        return groups;
    }

    public ResourceGroup<?> group(int index) {
        return groups.get(index);
    }

    /**
     * Returns -1 for an unknown id.
     */
    public int index(String id) {
        return ids.getOrDefault(id, -1);
    }

    public ItemInventories slots() {
        return slots;
    }

    /**
     * Bumps the revision views compare against and marks the owner for saving.
     */
    private void viewChanged() {
        viewRevision++;
        owner.setChanged();
    }

    public long viewRevision() {
        return viewRevision;
    }

    /**
     * Marks every group dirty and bumps every column's generation, so any edit prepared before
     * this call is rejected.
     */
    public void invalidateAddons() {
        dirtyGroups.set(0, groups.size());
        Arrays.setAll(generation, i -> generation[i] + 1);
        viewChanged();
    }

    /**
     * The buffer's refund result is treated as the amount it took back, and only the rest is kept
     * pending, e.g. 100 offered and 60 accepted leaves 40 added; with no buffer the whole amount
     * is kept, and Math.addExact throws on overflow instead of wrapping.
     */
    public void refund(EnergyBuffer power, long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Negative refund");
        }
        if (amount == 0) {
            return;
        }
        refund = Math.addExact(refund, amount - (power == null ? 0 : power.refund(amount)));
        owner.setChanged();
    }

    public long pendingRefund() {
        return refund;
    }

    /**
     * Retries the pending refund and keeps whatever the buffer still declines.
     */
    public void settleRefund(EnergyBuffer power) {
        if (refund == 0 || power == null) {
            return;
        }
        var restored = power.refund(refund);
        refund -= restored;
        if (restored != 0) {
            owner.setChanged();
        }
    }

    /**
     * Returns null off the server or once the owner is removed; caches are created lazily per
     * capability and side, stay valid only while the owner is alive in the same level, and
     * register an empty invalidation listener.
     */
    public <T> T neighbour(BlockCapability<T, Direction> capability, Direction side) {
        if (!(owner.getLevel() instanceof ServerLevel level) || owner.isRemoved()) {
            return null;
        }
        if (cacheLevel != level) {
            neighbours.clear();
            cacheLevel = level;
        }
        var bySide = neighbours.computeIfAbsent(capability, ignored -> new EnumMap<>(Direction.class));
        @SuppressWarnings("unchecked")
        var cache = (BlockCapabilityCache<T, Direction>) bySide.computeIfAbsent(side, direction ->
                BlockCapabilityCache.create(capability, level, owner.getBlockPos().relative(direction),
                        direction.getOpposite(), () -> !owner.isRemoved() && owner.getLevel() == level, () -> {}));
        return cache.getCapability();
    }

    /**
     * Read-only lookup: returns null instead of creating an entry.
     */
    public CompoundTag existingTransferState(String group, int column) {
        var key = group + "/" + column;
        return transfers.contains(key, Tag.TAG_COMPOUND) ? transfers.getCompound(key) : null;
    }

    /**
     * Creates the entry on first use, tagging it with the group's resource type id when the group
     * is known, and returns the tag stored under the key.
     */
    public CompoundTag transferState(String group, int column) {
        var key = group + "/" + column;
        if (!transfers.contains(key, Tag.TAG_COMPOUND)) {
            var state = new CompoundTag();
            int index = index(group);
            if (index >= 0) {
                state.putString("resource", group(index).type().id().toString());
            }
            transfers.put(key, state);
        }
        return transfers.getCompound(key);
    }

    /**
     * Group 2, column 1 gives addon slot 17; filterSlot then gives 21.
     */
    public static int addonSlot(int group, int column) {
        return group * SLOTS_PER_GROUP + column;
    }

    public static int filterSlot(int group, int column) {
        return addonSlot(group, column) + COLUMNS;
    }

    public ItemStack addon(int group, int column) {
        return slots.getStackInSlot(addonSlot(group, column));
    }

    public ItemStack filter(int group, int column) {
        return slots.getStackInSlot(filterSlot(group, column));
    }

    public long generation(int group, int column) {
        return generation[group * COLUMNS + column];
    }

    public long revision(int group, int column) {
        return revision[group * COLUMNS + column];
    }

    /**
     * True only when the column holds an addon whose specification accepts this group and reports
     * filter support.
     */
    public boolean filterSupported(int group, int column) {
        var stack = addon(group, column);
        var provider = stack.getCapability(AddonCapabilities.ADDON);
        return provider != null
                && provider.specification(stack).accepts(group(group))
                && provider.specification(stack).filters();
    }

    /**
     * Slot 13 splits into group 1, sub-slot 5, so it is the filter slot of column 1 and is judged
     * by that column's addon.
     */
    public boolean accepts(int slot, ItemStack stack) {
        if (slot < 0 || slot >= groups.size() * SLOTS_PER_GROUP || stack.isEmpty()) {
            return false;
        }
        int group = slot / SLOTS_PER_GROUP;
        int sub = slot % SLOTS_PER_GROUP;
        if (sub < COLUMNS) {
            return acceptsAddon(group(group), slots, slot, stack);
        }
        return filterSupported(group, sub - COLUMNS)
                && acceptsFilter(addon(group, sub - COLUMNS), stack);
    }

    /**
     * Static so it can check a handler that is not this inventory; the candidate must accept the
     * group and must not conflict with any addon in the group's other addon slots, e.g. slot 18
     * checks 16, 17 and 19.
     */
    public static boolean acceptsAddon(ResourceGroup<?> group, IItemHandler contents, int slot, ItemStack stack) {
        if (slot < 0 || slot >= contents.getSlots() || slot % SLOTS_PER_GROUP >= COLUMNS || stack.isEmpty()) {
            return false;
        }
        var provider = stack.getCapability(AddonCapabilities.ADDON);
        if (provider == null) {
            return false;
        }
        var spec = provider.specification(stack);
        if (!spec.accepts(group)) {
            return false;
        }
        int base = slot - slot % SLOTS_PER_GROUP;
        for (int c = 0; c < COLUMNS; c++) {
            if (base + c != slot) {
                var other = contents.getStackInSlot(base + c);
                var otherProvider = other.getCapability(AddonCapabilities.ADDON);
                if (otherProvider != null && spec.conflictsWith(otherProvider.specification(other))) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean acceptsFilter(ItemStack addon, ItemStack filter) {
        var provider = addon.getCapability(AddonCapabilities.ADDON);
        return provider != null && provider.acceptsFilter(addon, filter);
    }

    /**
     * Generation is bumped even when there is no filter, so an edit aimed at this column also
     * fails after an addon change.
     */
    private void detach(int group, int column) {
        var filter = filter(group, column);
        if (!filter.isEmpty()) {
            recovery.add(filter.copy());
            slots.setStackInSlot(filterSlot(group, column), ItemStack.EMPTY);
        }
        generation[group * COLUMNS + column]++;
    }

    /**
     * Runs only on the server; each stack is first inserted into the player's main inventory, the
     * remainder is dropped at the block's centre, and with a null player everything is dropped.
     */
    public void recover(Player player) {
        if (owner.getLevel() == null || owner.getLevel().isClientSide) {
            return;
        }
        for (var stack : recovery) {
            var remaining = stack;
            if (player != null) {
                remaining = ItemHandlerHelper.insertItemStacked(
                        new PlayerMainInvWrapper(player.getInventory()),
                        remaining, false);
            }
            if (!remaining.isEmpty()) {
                Containers.dropItemStack(owner.getLevel(),
                        owner.getBlockPos().getX() + 0.5, owner.getBlockPos().getY() + 0.5, owner.getBlockPos().getZ() + 0.5,
                        remaining);
            }
        }
        if (!recovery.isEmpty()) {
            owner.setChanged();
        }
        recovery.clear();
    }

    /**
     * Within each dirty group the addon in the lowest column wins and later addons conflicting
     * with any earlier claim are ejected to recovery; clearing that slot also moves its filter
     * out, and any filter left without an addon is detached too.
     */
    public void revalidate() {
        for (int g = dirtyGroups.nextSetBit(0); g >= 0; g = dirtyGroups.nextSetBit(g + 1)) {
            var claimed = new ArrayList<AddonSpec>();
            for (int c = 0; c < COLUMNS; c++) {
                var stack = addon(g, c);
                var provider = stack.getCapability(AddonCapabilities.ADDON);
                if (provider != null) {
                    var spec = provider.specification(stack);
                    if (claimed.stream().anyMatch(spec::conflictsWith)) {
                        recovery.add(stack.copy());
                        slots.setStackInSlot(addonSlot(g, c), ItemStack.EMPTY);
                    } else {
                        claimed.add(spec);
                    }
                }
                if (!filter(g, c).isEmpty() && addon(g, c).isEmpty()) {
                    detach(g, c);
                }
            }
            // Cleared last because ejecting an addon marks this group dirty again through
            // onContentsChanged.
            dirtyGroups.clear(g);
        }
    }

    /**
     * Returns false when the column is out of range, either counter is stale, or the filter cannot
     * be edited; the provider works on copies, so a rejected edit leaves the slot and the cursor
     * untouched.
     */
    public boolean edit(int group, int column, long expectedGeneration, long expectedRevision, String control,
                        int entry, String value, ItemStack cursor, HolderLookup.Provider registries) {
        if (group < 0 || group >= groups.size() || column < 0 || column >= COLUMNS
                || generation(group, column) != expectedGeneration
                || revision(group, column) != expectedRevision
                || !filterSupported(group, column)) {
            return false;
        }
        var original = filter(group, column);
        var provider = original.getCapability(AddonCapabilities.FILTER);
        if (provider == null || !acceptsFilter(addon(group, column), original)) {
            return false;
        }
        var candidate = original.copy();
        if (!provider.edit(candidate, control, entry, value, cursor.copy(), registries)) {
            return false;
        }
        // Written with loading set so the write does not bump generation or run validation; only
        // revision is bumped below, telling clients the filter changed while the addon did not.
        loading = true;
        try {
            slots.setStackInSlot(filterSlot(group, column), candidate);
        } finally {
            loading = false;
        }
        revision[group * COLUMNS + column]++;
        dirtyGroups.set(group);
        viewChanged();
        return true;
    }

    /**
     * Constant-time lookup through the members index; members in no group or shared by several
     * groups report DISABLED.
     */
    public IoMode mode(ResourceType<?> type, int member, Direction side) {
        var index = members.get(type);
        var group = index == null ? null : index.get(member);
        return group == null ? IoMode.DISABLED : group.mode(side);
    }

    /**
     * Linear search that also matches the inventory name; the first group in list order wins.
     */
    public IoMode mode(ResourceType<?> type, String inventory, int member, Direction side) {
        return groups.stream()
                .filter(group -> group.type() == type && group.inventory().equals(inventory) && group.contains(member))
                .findFirst()
                .map(group -> group.mode(side))
                .orElse(IoMode.DISABLED);
    }

    /**
     * Starts from the unknown groups so data for groups no longer present survives a save and
     * load.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        var data = unknown.copy();
        for (int i = 0; i < groups.size(); i++) {
            var group = groups.get(i);
            var saved = new CompoundTag();
            var modes = new CompoundTag();
            for (var face : RelativeFace.values()) {
                modes.putString(face.getSerializedName(), group.sides().get(face).getSerializedName());
            }
            saved.put("sides", modes);
            var contents = new ListTag();
            // All eight slots are written in order, empties included, so load can read them back
            // by position.
            for (int s = 0; s < SLOTS_PER_GROUP; s++) {
                contents.add(slots.getStackInSlot(i * SLOTS_PER_GROUP + s).saveOptional(registries));
            }
            saved.put("contents", contents);
            data.put(group.id(), saved);
        }
        var result = new CompoundTag();
        result.putInt("version", 1);
        result.put("groups", data);
        result.put("transfers", transfers.copy());
        result.putLong("refund", refund);
        var pending = new ListTag();
        for (var item : recovery) {
            pending.add(item.saveOptional(registries));
        }
        result.put("recovery", pending);
        return result;
    }

    /**
     * Everything is written with loading set, then invalidateAddons and revalidate run afterwards
     * to eject addon conflicts the raw load let through and make older edits stale.
     */
    public void load(CompoundTag data, HolderLookup.Provider registries) {
        loading = true;
        try {
            recovery.clear();
            transfers = data.getCompound("transfers").copy();
            // A negative stored refund is read as zero.
            refund = Math.max(0, data.getLong("refund"));
            for (int i = 0; i < slots.getSlots(); i++) {
                slots.setStackInSlot(i, ItemStack.EMPTY);
            }
            // Starts as a copy of every saved group; each known group is removed once read,
            // leaving only ids no current group claims.
            unknown = data.getCompound("groups").copy();
            for (int i = 0; i < groups.size(); i++) {
                var group = groups.get(i);
                if (!unknown.contains(group.id(), Tag.TAG_COMPOUND)) {
                    continue;
                }
                var saved = unknown.getCompound(group.id());
                var modes = saved.getCompound("sides");
                var loaded = new EnumMap<RelativeFace, IoMode>(RelativeFace.class);
                for (var face : RelativeFace.values()) {
                    var mode = group.sides().get(face);
                    // An unrecognised mode name keeps the group's current mode, and the result is
                    // narrowed to the modes the group supports.
                    for (var candidate : IoMode.values()) {
                        if (candidate.getSerializedName().equals(modes.getString(face.getSerializedName()))) {
                            mode = candidate;
                        }
                    }
                    loaded.put(face, ResourceGroup.intersect(mode, group.supported()));
                }
                group.sides().copyFrom(new SideConfig(loaded));
                var contents = saved.getList("contents", Tag.TAG_COMPOUND);
                for (int s = 0; s < SLOTS_PER_GROUP; s++) {
                    var stack = ItemStack.parseOptional(registries, contents.getCompound(s));
                    // A slot holds one item, so a saved stack of 3 keeps 1 and sends 2 to
                    // recovery.
                    if (stack.getCount() > 1) {
                        recovery.add(stack.copyWithCount(stack.getCount() - 1));
                        stack.setCount(1);
                    }
                    slots.setStackInSlot(i * SLOTS_PER_GROUP + s, stack);
                }
                unknown.remove(group.id());
            }
            for (var tag : data.getList("recovery", Tag.TAG_COMPOUND)) {
                recovery.add(ItemStack.parseOptional(registries, (CompoundTag) tag));
            }
        } finally {
            loading = false;
        }
        invalidateAddons();
        revalidate();
    }

    /**
     * Resolution order: the stored resource id, then the group named by the key before its last
     * slash, then the hints below; an empty string if none apply.
     */
    private String transferType(String key, CompoundTag state) {
        var type = state.getString("resource");
        if (!type.isEmpty()) {
            return type;
        }
        int slash = key.lastIndexOf('/');
        int group = slash < 0 ? -1 : index(key.substring(0, slash));
        if (group >= 0) {
            return group(group).type().id().toString();
        }
        // Without a known group, guess the resource type from the stored keys.
        if (state.contains("fluid")) {
            return ResourceType.FLUIDS.id().toString();
        }
        if (state.contains("energy")) {
            return ResourceType.ENERGY.id().toString();
        }
        if (state.contains("item")) {
            return ResourceType.ITEMS.id().toString();
        }
        return type;
    }
    /**
     * Runs only on the server: non-item transfer state and the pending refund are handed to the
     * callback as one payload, and only when it has content.
     */
    public void dropAll(Consumer<CompoundTag> recoverResources) {
        if (owner.getLevel() == null || owner.getLevel().isClientSide) {
            return;
        }
        Objects.requireNonNull(recoverResources);
        var payload = new CompoundTag();
        var resources = new ListTag();
        for (var key : transfers.getAllKeys()) {
            var state = transfers.getCompound(key);
            var type = transferType(key, state);
            if (type.equals(ResourceType.ITEMS.id().toString())) {
                continue;
            }
            var pending = AutomationTransfers.recovery(type, state);
            if (!pending.isEmpty()) {
                var entry = new CompoundTag();
                entry.putString("type", type);
                entry.put("data", pending);
                resources.add(entry);
            }
        }
        if (!resources.isEmpty()) {
            payload.put("resources", resources);
        }
        if (refund > 0) {
            payload.putLong("refund", refund);
        }
        if (!payload.isEmpty()) {
            recoverResources.accept(payload);
        }
        // Everything item-shaped then goes into recovery: contents of unknown groups, item
        // transfer state and every slot, after which all state is reset and recover(null) drops
        // the lot at the block.
        loading = true;
        try {
            for (var id : unknown.getAllKeys()) {
                for (var tag : unknown.getCompound(id).getList("contents", Tag.TAG_COMPOUND)) {
                    var stack = ItemStack.parseOptional(owner.getLevel().registryAccess(), (CompoundTag) tag);
                    if (!stack.isEmpty()) {
                        recovery.add(stack);
                    }
                }
            }
            unknown = new CompoundTag();
            for (var key : transfers.getAllKeys()) {
                var state = transfers.getCompound(key);
                if (!transferType(key, state).equals(ResourceType.ITEMS.id().toString())) {
                    continue;
                }
                var stack = ItemStack.parseOptional(owner.getLevel().registryAccess(),
                        transfers.getCompound(key).getCompound("item"));
                if (!stack.isEmpty()) {
                    recovery.add(stack);
                }
            }
            transfers = new CompoundTag();
            refund = 0;
            for (int i = 0; i < slots.getSlots(); i++) {
                var stack = slots.getStackInSlot(i);
                if (!stack.isEmpty()) {
                    recovery.add(stack.copy());
                }
                slots.setStackInSlot(i, ItemStack.EMPTY);
            }
        } finally {
            loading = false;
        }
        recover(null);
    }

    /**
     * Discards all items, recovery included, without dropping them, then bumps every generation so
     * stale edits fail.
     */
    public void clear() {
        loading = true;
        try {
            for (int i = 0; i < slots.getSlots(); i++) {
                slots.setStackInSlot(i, ItemStack.EMPTY);
            }
        } finally {
            loading = false;
        }
        recovery.clear();
        unknown = new CompoundTag();
        transfers = new CompoundTag();
        refund = 0;
        invalidateAddons();
    }
}
