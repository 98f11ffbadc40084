/*
 * Publishes a client-synced list of block positions that a machine is working on, taken from a
 * supplier on each tick while an activity flag is true. The list is not persisted: state() saves
 * an empty list and restore() clears it, so the next tick rebuilds it. Each tick snapshots the
 * source and marks the host for sync only when the list changed, and suspension empties it.
 */
package zone.moddev.mc.lib.machine.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

public final class WorkTargets implements MachineFeature<List<BlockPos>> {
    public static final int MAX_TARGETS = 256;
    /**
     * Decoding fails for lists longer than MAX_TARGETS, which matches the cap that snapshot
     * applies.
     */
    public static final Codec<List<BlockPos>> CODEC = BlockPos.CODEC.listOf()
            .validate(positions -> positions.size() <= MAX_TARGETS ? DataResult.success(positions) : DataResult.error(() -> "Too many work targets"));
    private final String key;
    private final Supplier<List<BlockPos>> source;
    private final BooleanSupplier active;
    private List<BlockPos> targets = List.of();

    public WorkTargets(String key, Supplier<List<BlockPos>> source, BooleanSupplier active) {
        this.key = Objects.requireNonNull(key);
        this.source = Objects.requireNonNull(source);
        this.active = Objects.requireNonNull(active);
    }

    @Override public String key() { return key; }
    @Override public Codec<List<BlockPos>> codec() { return CODEC; }
    public List<BlockPos> targets() { return targets; }
    @Override public List<BlockPos> state() { return List.of(); }
    @Override public void restore(List<BlockPos> ignored) { reset(); }
    @Override public void reset() { targets = List.of(); }
    @Override public boolean syncsToClient() { return true; }
    @Override public List<BlockPos> clientState() { return targets; }
    /**
     * Received client data also passes through snapshot, so the same deduplication and cap apply
     * on the client.
     */
    @Override public void restoreOnClient(List<BlockPos> positions) { targets = snapshot(positions); }

    @Override
    public void tick(FeatureHost host) {
        // An inactive machine publishes an empty list without calling the source.
        update(host, active.getAsBoolean() ? snapshot(source.get()) : List.of());
    }

    @Override
    public void suspended(FeatureHost host) {
        update(host, List.of());
    }

    private void update(FeatureHost host, List<BlockPos> next) {
        // Equal lists skip markSync, so an unchanged target set causes no sync.
        if (targets.equals(next)) return;
        targets = next;
        host.markSync();
    }

    // Deduplicates, keeps order and caps the result at MAX_TARGETS.
    private static List<BlockPos> snapshot(List<BlockPos> positions) {
        final LinkedHashSet<BlockPos> unique = new LinkedHashSet<>();
        for (BlockPos position : positions) {
            // A null entry throws, and immutable() keeps later changes to mutable positions out of
            // the stored list. Example: 300 distinct positions keep only the first 256.
            unique.add(Objects.requireNonNull(position).immutable());
            if (unique.size() == MAX_TARGETS) break;
        }
        return List.copyOf(unique);
    }

    public interface Provider {
        List<BlockPos> workingBlocks();
    }
}
