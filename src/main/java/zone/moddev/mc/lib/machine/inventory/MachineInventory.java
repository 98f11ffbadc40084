/*
 * Holds named slot groups in declaration order; they are built once through Builder and are
 * read-only afterwards. The typed accessors cast a group to its item, fluid or energy kind, and
 * throw when the key is missing or the group is of another kind. view builds a second inventory
 * that exposes chosen groups under alias keys and shares the same group objects. revisions and
 * unchanged let a caller snapshot every group's revision and later test whether any has moved.
 * begin hands out a fresh SnapshotTx.
 */
package zone.moddev.mc.lib.machine.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A machine's declared slot groups, addressed by key; a group has one resource type.
 */
public final class MachineInventory {
    public static final class Builder {
        /**
         * Insertion order matters because revisions and unchanged rely on it to line up array
         * indices with groups.
         */
        private final Map<String, SlotGroup> groups = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder group(final String key, final SlotGroup group) {
            // A duplicate key throws instead of replacing the group already registered under it.
            if (groups.putIfAbsent(key, group) != null)
                throw new IllegalArgumentException("Duplicate machine group " + key);
            return this;
        }

        public MachineInventory build() {
            return new MachineInventory(groups);
        }
    }

    private final Map<String, SlotGroup> groups;

    private MachineInventory(final Map<String, SlotGroup> groups) {
        // Copying means later builder calls can't change a built inventory, and the wrapper blocks
        // mutation through keys().
        this.groups = Collections.unmodifiableMap(new LinkedHashMap<>(groups));
    }

    public static Builder builder() {
        return new Builder();
    }

    public Optional<SlotGroup> group(final String key) {
        return Optional.ofNullable(groups.get(key));
    }

    public ItemGroup items(final String key) {
        return require(key, ItemGroup.class);
    }

    public FluidGroup fluids(final String key) {
        return require(key, FluidGroup.class);
    }

    public EnergyGroup energy(final String key) {
        return require(key, EnergyGroup.class);
    }

    private <T extends SlotGroup> T require(final String key, final Class<T> type) {
        final var group = groups.get(key);
        // isInstance is false for null, so a missing key throws the same exception as a group of
        // the wrong kind.
        if (!type.isInstance(group))
            throw new IllegalArgumentException("Expected " + type.getSimpleName() + " group: " + key);
        return type.cast(group);
    }

    public Set<String> keys() {
        return groups.keySet();
    }

    public MachineTx begin() {
        return new SnapshotTx();
    }

    /// A view binding aliases to real groups: `{ "item": "input_item" }` exposes the machine's `input_item` group
    /// under the key `item`. Identity (no bindings) returns this inventory unchanged.
    public MachineInventory view(final Map<String, String> bindings) {
        // Returns this same inventory, not a copy.
        if (bindings.isEmpty()) return this;
        final var builder = builder();
        // Several aliases may point to one target and share that group; an unknown target throws
        // and nothing is returned.
        bindings.forEach((alias, target) -> builder.group(alias, group(target)
                .orElseThrow(() -> new IllegalArgumentException("Unknown resource group: " + target))));
        return builder.build();
    }

    /**
     * The revision of every group, in declaration order; compare later with {@link #unchanged}.
     */
    public long[] revisions() {
        return groups.values().stream().mapToLong(SlotGroup::revision).toArray();
    }

    public boolean unchanged(final long[] snapshot) {
        // A length mismatch means the snapshot came from an inventory of a different shape, which
        // counts as changed. With snapshot [3,0] and current revisions [3,1], the loop returns
        // false at the second group.
        if (snapshot.length != groups.size()) return false;
        int index = 0;
        for (final var group : groups.values()) if (group.revision() != snapshot[index++]) return false;
        return true;
    }
}
