package zone.moddev.mc.lib.api.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Adds an existing entity to a level at the first candidate position with loaded, collision-free space.
///
/// The caller owns the entity's identity and persistent progress. This helper uses only its current collision
/// footprint and reports every terminal outcome.
public final class EntityPlacement {

    /// Placement outcome.
    public enum Result {
        /// The entity was added to the level.
        SUCCESS,
        /// The reference is absent, belongs elsewhere, is already removed, is riding or carrying another entity, or has malformed dimensions.
        INVALID_ENTITY,
        /// An entity in this server already owns the UUID.
        DUPLICATE_UUID,
        /// No supplied candidate contained fully loaded, collision-free space inside the world border.
        NO_SPACE,
        /// The server rejected the completed entity after validation.
        SPAWN_REJECTED
    }

    /// Concrete entity pose, retaining only yaw.
    public record Position(Vec3 location, float yaw) {
        /// Validates finite world coordinates and rotation.
        public Position {
            if (!Double.isFinite(location.x) || !Double.isFinite(location.y) || !Double.isFinite(location.z)
                    || !Float.isFinite(yaw)) {
                throw new IllegalArgumentException("Placement coordinates must be finite");
            }
        }
    }

    private EntityPlacement() { }

    /// Tests UUID uniqueness across every dimension of the current server.
    public static boolean uuidAvailable(UUID uuid, ServerLevel level) {
        for (final ServerLevel dimension : level.getServer().getAllLevels()) if (dimension.getEntity(uuid) != null) return false;
        return true;
    }

    /// Builds horizontal positions around the origin block, one per supplied side, far enough to clear the entity's width.
    public static List<Position> around(Entity entity, BlockPos origin, List<Direction> sides) {
        // Offset from the block centre so the entity's near edge sits 0.05 past the block face,
        // with at least one block. Width 0.6 gives 0.85, raised to 1.0; width 1.4 gives 1.25.
        final double distance = Math.max(1.0, 0.55 + entity.getBbWidth() / 2.0);
        return sides.stream().map(side -> {
            // A vertical side would give a zero horizontal step and a yaw not tied to any face, so
            // it is refused.
            if (side.getAxis().isVertical()) throw new IllegalArgumentException("Release directions must be horizontal");
            // Y is the origin block's own Y. The yaw faces outward along the side.
            return new Position(new Vec3(origin.getX() + 0.5 + side.getStepX() * distance, origin.getY(), origin.getZ() + 0.5 + side.getStepZ() * distance), side.toYRot());
        }).toList();
    }

    /// Adds the entity at the first valid position, restoring its position, rotation and motion on failure.
    public static Result place(Entity entity, ServerLevel level, List<Position> candidates) {
        // Only a standalone entity of this level with positive, finite dimensions is placed.
        // Riders and vehicles are refused because their partners would not be moved.
        if (entity == null || entity.level() != level || entity.isRemoved() || entity.isPassenger() || entity.isVehicle()
                || !Float.isFinite(entity.getBbWidth()) || !Float.isFinite(entity.getBbHeight()) || entity.getBbWidth() <= 0 || entity.getBbHeight() <= 0)
            return Result.INVALID_ENTITY;
        // Checked before any move, so a duplicate leaves the entity untouched.
        if (!uuidAvailable(entity.getUUID(), level)) return Result.DUPLICATE_UUID;
        // Pose and motion are saved here so the finally block can restore them on every non-spawn
        // exit, including exceptions.
        final Vec3 previous = entity.position();
        final float yaw = entity.getYRot(), pitch = entity.getXRot();
        final Vec3 movement = entity.getDeltaMovement();
        boolean spawned = false;
        try {
            for (final Position candidate : candidates) {
                final Vec3 p = candidate.location();
                // Pitch is reset to 0. The move must come before reading the bounding box, which
                // follows the new position.
                entity.moveTo(p.x, p.y, p.z, candidate.yaw(), 0);
                entity.setDeltaMovement(Vec3.ZERO);
                final AABB box = entity.getBoundingBox();
                // Both box corners must lie in loaded chunks, or the collision test would see
                // incomplete terrain.
                if (!level.hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) continue;
                if (!level.getWorldBorder().isWithinBounds(box) || !level.noCollision(entity)) continue;
                // This is set before returning so that finally leaves a spawned entity where it
                // was added. A rejected spawn is restored.
                spawned = level.addFreshEntity(entity);
                return spawned ? Result.SUCCESS : Result.SPAWN_REJECTED;
            }
            // This is also the result for an empty candidate list.
            return Result.NO_SPACE;
        } finally { if (!spawned) { entity.moveTo(previous.x, previous.y, previous.z, yaw, pitch); entity.setDeltaMovement(movement); } }
    }
}
