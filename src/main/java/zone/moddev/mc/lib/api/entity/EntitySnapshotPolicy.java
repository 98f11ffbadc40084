package zone.moddev.mc.lib.api.entity;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/// Capture and reconstruction policy for one entity type. The capture and restore callbacks adjust the saved tag
/// and the loaded entity, and the predicate validates the result before it is exposed.
public final class EntitySnapshotPolicy<T extends Entity> {
    private final Class<T> type;
    private final Predicate<T> accepts;
    private final BiConsumer<T, CompoundTag> capture;
    private final BiConsumer<T, CompoundTag> restore;

    public EntitySnapshotPolicy(Class<T> type, Predicate<T> accepts, BiConsumer<T, CompoundTag> capture,
                                BiConsumer<T, CompoundTag> restore) {
        this.type = Objects.requireNonNull(type);
        this.accepts = Objects.requireNonNull(accepts);
        this.capture = Objects.requireNonNull(capture);
        this.restore = Objects.requireNonNull(restore);
    }

    /// Captures an accepted entity, returning the empty snapshot for unsupported variants or non-saving entities.
    public EntitySnapshot capture(T entity) {
        // Rejected entities give EMPTY before saving. The capture callback sees the live entity
        // and its freshly saved tag.
        return accepts.test(entity) ? EntitySnapshot.capture(entity, data -> capture.accept(entity, data)) : EntitySnapshot.EMPTY;
    }

    /// Reconstructs a detached entity, applies the restore callback and keeps it only if accepted.
    public Optional<T> createDetached(EntitySnapshot snapshot, Level level) {
        // The restore callback runs only after a successful load of the expected class. Any
        // exception from it or from the predicate discards the entity.
        return snapshot.createDetached(level, type).filter(entity -> {
            try {
                restore.accept(entity, snapshot.data());
                return accepts.test(entity);
            } catch (RuntimeException ignored) {
                return false;
            }
        });
    }

    /// Reloads a detached entity from a snapshot of the same type and UUID; returns whether it loaded and is accepted.
    public boolean updateDetached(T entity, EntitySnapshot snapshot) {
        // The snapshot must have the entity's exact type and a stored UUID equal to the entity's.
        // Snapshots without a UUID or with passengers are refused.
        if (snapshot.type().orElse(null) != entity.getType() || snapshot.uuid().filter(entity.getUUID()::equals).isEmpty()
                || snapshot.data().contains("Passengers")) return false;
        try {
            // A false result after this point does not undo the load, so the entity may already
            // hold the new state.
            entity.load(snapshot.data());
            restore.accept(entity, snapshot.data());
            return accepts.test(entity);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
