/*
 * Keeps a machine's socket inventory, where each slot holds at most one part, and that part must
 * resolve through the current parts data to a part declared for that slot's socket. Stats combine
 * the definition's base values with the modifiers of correctly socketed parts, and are cached
 * until a socket changes or the parts supplier returns another object or generation. Install and
 * remove obey the swap policy, and wear can destroy parts. Save writes contents per socket name;
 * on load, stacks that no longer fit a current slot are kept as orphans until dropped with the
 * rest.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import zone.moddev.mc.lib.api.capabilities.ItemStorage;
import zone.moddev.mc.lib.api.capabilities.Role;
import zone.moddev.mc.lib.machine.internals.InternalsDefinition;
import zone.moddev.mc.lib.machine.internals.ItemMatch;
import zone.moddev.mc.lib.machine.internals.MachineParts;
import zone.moddev.mc.lib.machine.internals.ResolvedPart;
import zone.moddev.mc.lib.machine.internals.SocketDefinition;
import zone.moddev.mc.lib.machine.stat.MachineStats;
import zone.moddev.mc.lib.machine.stat.StatModifier;

/** Socket storage, part matching and stats for one machine. */
public final class MachineInternals {
    /**
     * NBT keys for the per-socket lists and the orphan list.
     */
    private static final String SOCKETS = "sockets";
    private static final String ORPHANS = "orphans";

    private final InternalsDefinition definition;
    /**
     * Read on every fit check, stat lookup and wear, so reloaded part data takes effect without
     * rebuilding this object.
     */
    private final Supplier<MachineParts> parts;
    private final ItemStorage sockets;
    private final List<ItemStack> orphans = new ArrayList<>();

    /**
     * No-op until a listener is set; load suppresses it while restoring.
     */
    private Runnable onChange = () -> {};
    /**
     * Cached stats and the parts object and generation they were computed from.
     */
    private MachineStats stats;
    private MachineParts statsParts;
    private int statsGeneration;
    /**
     * True only while load is restoring slots, so that changed skips the listener.
     */
    private boolean loading;

    public MachineInternals(InternalsDefinition definition, Supplier<MachineParts> parts) {
        this.definition = definition;
        this.parts = parts;
        sockets = new ItemStorage(definition.slotCount());
        for (int slot = 0; slot < sockets.getSlots(); slot++) {
            // Copied into a separate variable so each filter lambda captures its own slot index.
            int position = slot;
            sockets.role(Role.MANUAL, slot).limit(1, slot).filter(stack -> fits(position, stack), slot);
        }
        // Every storage change clears the cached stats and, outside load, runs the listener.
        sockets.onChange(this::changed);
    }

    /** Sets the state-changed listener. */
    public MachineInternals onChange(Runnable onChange) {
        this.onChange = onChange;
        return this;
    }

    /** Socket storage. */
    public ItemStorage sockets() {
        return sockets;
    }

    /** Immutable definition. */
    public InternalsDefinition definition() {
        return definition;
    }

    /** Resolved stats with base values and installed modifiers. */
    public MachineStats stats() {
        MachineParts current = parts.get();
        // Recomputes on a cleared cache, a new parts object, or the same object with a new
        // generation. For example, generation 3 cached and 4 now reports a change, even though the
        // socket contents are the same.
        if (stats == null || statsParts != current || statsGeneration != current.generation()) {
            stats = MachineStats.compute(definition.stats(), modifiers(current));
            statsParts = current;
            statsGeneration = current.generation();
        }
        return stats;
    }

    /** Resolved stats with additional modifiers. */
    public MachineStats stats(Collection<StatModifier> extra) {
        // Not cached: each call builds a fresh modifier list and appends the extras.
        List<StatModifier> all = modifiers(parts.get());
        all.addAll(extra);
        return MachineStats.compute(definition.stats(), all);
    }

    /** First required socket that has an empty slot. */
    public Optional<String> missing() {
        for (Map.Entry<String, SocketDefinition> entry : definition.sockets().entrySet()) {
            // Optional sockets never count as missing. Among required ones, the first in the
            // definition's iteration order with any empty slot is returned.
            if (entry.getValue().optional()) continue;
            for (int slot : definition.slots(entry.getKey()))
                if (sockets.getStackInSlot(slot).isEmpty()) return Optional.of(entry.getKey());
        }
        return Optional.empty();
    }

    /** Whether a held item can open internals. */
    public boolean canOpen(ItemStack held) {
        // With no open requirement, any held item, including an empty hand, may open.
        return definition.openWith().map(match -> match.test(held)).orElse(true);
    }

    /** Whether the swap policy permits changes in the given running state. */
    public boolean canSwap(boolean running) {
        return definition.swap().allows(running);
    }

    /** Attempts to install one part in the indexed socket. */
    public ItemStack install(String socket, int index, ItemStack stack, boolean running) {
        int slot = slot(socket, index);
        // An unknown socket, an out-of-range index or a refused swap returns the stack untouched.
        // Otherwise storage applies the slot filter and one-item limit and returns the remainder.
        if (slot < 0 || !canSwap(running)) return stack;
        return sockets.insertItem(slot, stack, false);
    }

    /** Attempts to remove the installed part from one indexed socket. */
    public ItemStack remove(String socket, int index, boolean running) {
        int slot = slot(socket, index);
        // Refusals return an empty stack, so callers cannot tell them apart from an empty slot.
        if (slot < 0 || !canSwap(running)) return ItemStack.EMPTY;
        return sockets.extractItem(slot, 1, false);
    }

    /** Adds wear and removes installed parts that reach their declared durability. */
    public int wear(String socket, int points) {
        // Zero points is allowed, and still breaks a part whose stored wear already reaches its
        // durability.
        if (points < 0) throw new IllegalArgumentException("Negative wear: " + points);
        int broke = 0;
        MachineParts current = parts.get();
        for (int slot : definition.slots(socket)) {
            ItemStack stack = sockets.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            Optional<Integer> durability = resolve(current, stack)
                .flatMap(part -> part.durability().isPresent()
                    ? Optional.of(part.durability().getAsInt())
                    : Optional.empty());
            // Stacks that do not resolve to a part, or whose part has no durability, never wear.
            if (durability.isEmpty()) continue;
            int wear = stack.getOrDefault(MachineComponents.PART_WEAR.get(), 0) + points;
            // Example: durability 100, stored wear 95 and 10 points give 105, so the slot is
            // cleared and counted. With 3 points the stack is replaced by a copy with wear 98.
            if (wear >= durability.get()) {
                sockets.setStackInSlot(slot, ItemStack.EMPTY);
                broke++;
            } else {
                ItemStack worn = stack.copy();
                // Wear is stored on the stack itself, so a removed and reinstalled part keeps it.
                worn.set(MachineComponents.PART_WEAR.get(), wear);
                sockets.setStackInSlot(slot, worn);
            }
        }
        return broke;
    }

    /** Loaded parts that no current socket slot holds. */
    public List<ItemStack> orphans() {
        // Returns an immutable snapshot, so callers cannot change the stored orphans.
        return List.copyOf(orphans);
    }

    /** Serializes socket contents by socket and preserves orphaned parts. */
    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag saved = new CompoundTag();
        for (String socket : definition.sockets().keySet()) {
            var list = new ListTag();
            // Lists follow slot order and empty slots are written as empty compounds, so load can
            // match list positions back to slot indices.
            for (int slot : definition.slots(socket)) list.add(saveStack(provider, sockets.getStackInSlot(slot)));
            saved.put(socket, list);
        }
        CompoundTag tag = new CompoundTag();
        tag.put(SOCKETS, saved);
        // The orphan key is written only when there are orphans. On load a missing key reads as an
        // empty list.
        if (!orphans.isEmpty()) {
            var list = new ListTag();
            orphans.forEach(stack -> list.add(saveStack(provider, stack)));
            tag.put(ORPHANS, list);
        }
        return tag;
    }

    /** Restores state, retaining parts without a matching socket slot as orphans. */
    public void load(HolderLookup.Provider provider, CompoundTag tag) {
        // Storage changes during restore would otherwise run the listener once per slot. finally
        // always clears the flag, and changed then runs once after a successful load.
        loading = true;
        try {
            // Slots and orphans are cleared first, so nothing from earlier state survives.
            for (int slot = 0; slot < sockets.getSlots(); slot++) sockets.setStackInSlot(slot, ItemStack.EMPTY);
            orphans.clear();
            CompoundTag saved = tag.getCompound(SOCKETS);
            for (String socket : saved.getAllKeys()) {
                ListTag list = saved.getList(socket, Tag.TAG_COMPOUND);
                // A saved socket name that the definition no longer has gets no slots, so all its
                // stacks become orphans.
                List<Integer> slots = definition.sockets().containsKey(socket)
                    ? definition.slots(socket) : List.of();
                for (int i = 0; i < list.size(); i++) {
                    ItemStack stack = ItemStack.parseOptional(provider, list.getCompound(i));
                    if (stack.isEmpty()) continue;
                    // Extra stacks beyond the socket's current slot count become orphans. For
                    // example, three saved parts for a socket now holding two keep the third as an
                    // orphan.
                    if (i < slots.size()) sockets.setStackInSlot(slots.get(i), stack);
                    else orphans.add(stack);
                }
            }
            ListTag list = tag.getList(ORPHANS, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = ItemStack.parseOptional(provider, list.getCompound(i));
                if (!stack.isEmpty()) orphans.add(stack);
            }
        } finally {
            loading = false;
        }
        changed();
    }

    /** Drops socketed and orphaned parts. */
    public void dropAll(Level level, BlockPos pos) {
        sockets.dropAll(level, pos);
        // Orphans drop at the block position and the list is then emptied.
        for (ItemStack stack : orphans) Containers.dropItemStack(
            level, pos.getX(), pos.getY(), pos.getZ(), stack);
        orphans.clear();
    }

    private boolean fits(int slot, ItemStack stack) {
        // A stack fits only if it resolves to a part declared for this slot's socket and, when the
        // socket has an extra accept rule, it also passes that rule.
        String socket = definition.socketAt(slot);
        Optional<ItemMatch> accepts = definition.sockets().get(socket).accepts();
        return resolve(parts.get(), stack).filter(part -> part.socket().equals(socket)).isPresent()
            && accepts.map(match -> match.test(stack)).orElse(true);
    }

    private List<StatModifier> modifiers(MachineParts current) {
        var modifiers = new ArrayList<StatModifier>();
        for (int slot = 0; slot < sockets.getSlots(); slot++) {
            String socket = definition.socketAt(slot);
            // Parts that no longer belong to the slot's socket, for example after a parts reload,
            // stay installed but add no modifiers.
            resolve(current, sockets.getStackInSlot(slot))
                .filter(part -> part.socket().equals(socket))
                .ifPresent(part -> modifiers.addAll(part.modifiers()));
        }
        return modifiers;
    }

    private static Optional<ResolvedPart> resolve(MachineParts current, ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        // Parts are looked up by the item's registry id, so components on the stack play no part
        // in resolving them.
        return current.resolve(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    private int slot(String socket, int index) {
        if (!definition.sockets().containsKey(socket)) return -1;
        List<Integer> slots = definition.slots(socket);
        // -1 marks an unknown socket or an out-of-range index for install and remove.
        return index < 0 || index >= slots.size() ? -1 : slots.get(index);
    }

    private void changed() {
        // The cache is cleared even while loading, so stats after load are always recomputed.
        stats = null;
        if (!loading) onChange.run();
    }

    private static Tag saveStack(
        HolderLookup.Provider provider, ItemStack stack) {
        // Empty stacks become empty compounds, which parseOptional reads back as empty, so they
        // keep their list position.
        return stack.isEmpty() ? new CompoundTag() : stack.save(provider);
    }
}
