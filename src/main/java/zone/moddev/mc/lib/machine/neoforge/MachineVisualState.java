/*
 * Tracks the visual variables that a machine's display conditions reference, with a server half
 * and a client half. On the server, subscriptions mark changed names dirty and ask the caller's
 * scheduler for at most one pending flush; flush folds the dirty names into a cached immutable
 * snapshot and broadcasts only when it differs from the last one sent, and write turns that
 * snapshot into NBT. On the client, apply decodes a tag against the defaults, stores the result as
 * model data and reports whether any condition's outcome flipped, which read uses to request a
 * redraw. start and stop attach and detach the scheduler and the subscription.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import zone.moddev.mc.lib.machine.presentation.VisualCondition;
import zone.moddev.mc.lib.machine.presentation.VisualVariables;

/** Caches and broadcasts the immutable visual-variable snapshot. */
public final class MachineVisualState {
    /**
     * Key under which the client snapshot is exposed to models through modelData.
     */
    public static final ModelProperty<Map<String, Object>> VARIABLES = new ModelProperty<>();
    private final VisualVariables variables;
    private final Map<String, Object> defaults;
    private final List<VisualCondition> conditions;
    private final Set<String> referenced;
    /**
     * The snapshot most recently broadcast; flush compares by equality, so an identical rebuilt
     * map sends nothing.
     */
    private Map<String, Object> lastSent = Map.of();
    /**
     * Starts as the defaults, so the first apply only reports a change when the received values
     * differ from them.
     */
    private Map<String, Object> clientSnapshot;
    /**
     * Volatile so a thread reading modelData sees the latest instance that apply built.
     */
    private volatile ModelData modelData;
    /**
     * Names whose values must be re-read; every referenced name is added at construction and on
     * start, so the first snapshot reads them all.
     */
    private final Set<String> dirty = new HashSet<>();
    private Map<String, Object> serverSnapshot = Map.of();
    private Runnable unsubscribe;
    private Runnable schedule;
    /**
     * Set while a flush is pending so further changes do not call the scheduler again; flush and
     * stop clear it.
     */
    private boolean scheduled;

    public MachineVisualState(VisualVariables variables, List<String> conditions) {
        this.variables = variables;
        this.defaults = variables.defaults();
        this.conditions = conditions.stream().map(condition -> VisualCondition.compile(condition, defaults)).toList();
        this.referenced = this.conditions.stream().flatMap(condition -> condition.variables().stream()).collect(Collectors.toUnmodifiableSet());
        clientSnapshot = this.defaults;
        modelData = ModelData.builder().with(VARIABLES, clientSnapshot).build();
        dirty.addAll(referenced);
        // stop nulls this handle and start subscribes again only when it is null, which keeps one
        // subscription at a time.
        unsubscribe = variables.subscribe(referenced, this::invalidate);
    }

    public void start(Runnable schedule) {
        this.schedule = schedule;
        if (unsubscribe == null) unsubscribe = variables.subscribe(referenced, this::invalidate);
        dirty.addAll(referenced);
        requestUpdate();
    }

    public void stop() {
        if (unsubscribe != null) unsubscribe.run();
        unsubscribe = null;
        schedule = null;
        scheduled = false;
    }

    private void invalidate(String name) {
        dirty.add(name);
        requestUpdate();
    }
    private void requestUpdate() {
        // With no referenced variables nothing is synced, and with no scheduler, before start or
        // after stop, changes only accumulate in dirty.
        if (referenced.isEmpty() || schedule == null || scheduled) return;
        scheduled = true;
        schedule.run();
    }
    private Map<String, Object> snapshot() {
        if (!dirty.isEmpty()) {
            var next = new HashMap<>(serverSnapshot);
            // Only dirty names are read again, and the rest carry over from the previous snapshot;
            // the set is copied before dirty is cleared.
            next.putAll(variables.snapshot(Set.copyOf(dirty)));
            dirty.clear();
            serverSnapshot = Map.copyOf(next);
        }
        return serverSnapshot;
    }

    public void flush(BlockEntity entity) {
        // Only a live block entity on the server side broadcasts; elsewhere the call does nothing.
        if (entity.isRemoved() || entity.getLevel() == null || entity.getLevel().isClientSide) return;
        flush(() -> FeatureSync.send(entity));
    }
    /** @param broadcast run when the snapshot differs from the last one sent. */
    public void flush(Runnable broadcast) {
        // Cleared before broadcasting, so a change made during the broadcast can schedule another
        // flush.
        scheduled = false;
        Map<String, Object> current = snapshot();
        if (current.equals(lastSent)) return;
        lastSent = current;
        broadcast.run();
    }

    public CompoundTag write() {
        Map<String, Object> current = snapshot();
        CompoundTag tag = new CompoundTag();
        // Each value is stored by its kind, and every number is written as a double whatever its
        // Java type.
        current.forEach((name, value) -> {
            switch (VisualVariables.Kind.of(value)) {
                case BOOLEAN -> tag.putBoolean(name, (Boolean) value);
                case NUMBER -> tag.putDouble(name, ((Number) value).doubleValue());
                case TEXT -> tag.putString(name, (String) value);
            }
        });
        return tag;
    }

    public void read(CompoundTag tag, BlockEntity entity) {
        // apply returns true only when some condition's outcome flipped; value changes that flip
        // nothing replace the model data without asking for an update.
        if (apply(tag)) {
            entity.requestModelDataUpdate();
            Level level = entity.getLevel();
            // On the client, sending a block update with the unchanged state asks for the block to
            // be drawn again.
            if (level != null && level.isClientSide) level.sendBlockUpdated(entity.getBlockPos(), entity.getBlockState(), entity.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public boolean apply(CompoundTag tag) {
        // Starts from the defaults and reads only referenced names from the tag, so any other name
        // always keeps its default.
        var values = new HashMap<String, Object>(defaults);
        for (var name : referenced) {
            // The expected type comes from the default, so a missing or wrongly typed entry, a
            // non-finite number or text over 256 characters falls back to the default; a boolean
            // default with a double in the tag keeps the default.
            Object value = switch (VisualVariables.Kind.of(defaults.get(name))) {
                case BOOLEAN -> tag.contains(name, CompoundTag.TAG_BYTE) ? tag.getBoolean(name) : defaults.get(name);
                case NUMBER -> tag.contains(name, CompoundTag.TAG_DOUBLE) && Double.isFinite(tag.getDouble(name)) ? tag.getDouble(name) : defaults.get(name);
                case TEXT -> tag.contains(name, CompoundTag.TAG_STRING) && tag.getString(name).length() <= 256 ? tag.getString(name) : defaults.get(name);
            };
            values.put(name, value);
        }
        Map<String, Object> next = Map.copyOf(values);
        if (next.equals(clientSnapshot)) return false;
        // Re-tests every condition on the old and new maps; if speed goes from 2 to 3 under a
        // condition of speed above zero, both tests are true and nothing is visible.
        boolean visible = conditions.stream().anyMatch(condition -> condition.test(clientSnapshot) != condition.test(next));
        clientSnapshot = next;
        modelData = ModelData.builder().with(VARIABLES, next).build();
        return visible;
    }

    public ModelData modelData() { return modelData; }
}
