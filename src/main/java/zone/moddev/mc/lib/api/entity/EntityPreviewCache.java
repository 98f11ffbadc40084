package zone.moddev.mc.lib.api.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.Level;

/// Small snapshot-keyed cache of detached preview entities for one level, evicting the least recently used entry.
public final class EntityPreviewCache<T extends Entity> {
    private final int capacity;
    private final BiFunction<EntitySnapshot, Level, T> loader;
    /**
     * Access order keeps the least recently read entry at the head of iteration.
     */
    private final Map<EntitySnapshot, T> entries = new LinkedHashMap<>(16, .75f, true);
    private Level level;

    /// Caches entities of the given type using the snapshot's conversion rules.
    public EntityPreviewCache(Class<T> type, int capacity) { this(capacity, (snapshot, world) -> snapshot.createDetached(world, type).orElse(null)); }
    /// Caches entities using a custom policy.
    public EntityPreviewCache(EntitySnapshotPolicy<T> policy, int capacity) { this(capacity, (snapshot, world) -> policy.createDetached(snapshot, world).orElse(null)); }
    public EntityPreviewCache(int capacity, BiFunction<EntitySnapshot, Level, T> loader) {
        // At least one slot, so the entry just inserted is never the one evicted.
        if (capacity < 1 || capacity > 256) throw new IllegalArgumentException("Preview capacity must be 1..256");
        this.capacity = capacity; this.loader = Objects.requireNonNull(loader);
    }
    /// Returns a cached preview, creating one at the origin when possible.
    public T get(Level current, EntitySnapshot snapshot) {
        Objects.requireNonNull(snapshot);
        // Previews belong to one level. Switching level, including to null, drops them all.
        if (current != level) { clear(); level = current; }
        if (level == null || snapshot.isEmpty()) return null;
        if (!entries.containsKey(snapshot)) {
            T value = null;
            // Previews are pinned at the origin. One whose level differs from the cache's or whose
            // current-pose size is not positive and finite is stored as null.
            try { value = loader.apply(snapshot, level); if (value != null) { value.setPos(0,0,0); final EntityDimensions size = value.getDimensions(value.getPose()); if (value.level() != level || !Float.isFinite(size.width()) || !Float.isFinite(size.height()) || size.width() <= 0 || size.height() <= 0) value = null; } }
            catch (RuntimeException ignored) { value = null; }
            // The new entry sits at the tail, so removing the head evicts the least recently used
            // one.
            entries.put(snapshot, value); if (entries.size() > capacity) entries.remove(entries.keySet().iterator().next());
        }
        return entries.get(snapshot);
    }
    /// Discards every prepared preview and its level reference.
    public void clear() { entries.clear(); level = null; }
}
