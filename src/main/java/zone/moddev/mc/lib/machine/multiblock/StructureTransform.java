/*
 * Maps local structure offsets and directions to world ones for a controller at origin facing a
 * horizontal direction, where NORTH means no rotation.
 */
package zone.moddev.mc.lib.machine.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;

public record StructureTransform(BlockPos origin, Direction facing) {
    public StructureTransform {
        origin = origin.immutable();
        if (facing.getAxis().isVertical())
            throw new IllegalArgumentException("Horizontal facing required");
    }

    public Rotation rotation() {
        return switch (facing) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Offset (0,0,-1) with facing EAST rotates clockwise 90 to (1,0,0), so a block in front of a
     * north-facing controller lands one block east.
     */
    public BlockPos position(BlockPos localOffset) {
        return origin.offset(localOffset.rotate(rotation()));
    }

    public Direction direction(Direction local) {return rotation().rotate(local);}

    /**
     * Inverts direction by trying all six values; up and down map to themselves.
     */
    public Direction local(Direction world) {
        for (var candidate : Direction.values()) if (direction(candidate) == world) return candidate;
        throw new IllegalArgumentException("Unknown direction");
    }

    /**
     * Starts from the unit box at the controller and grows to cover each member's block.
     */
    public AABB bounds(ResolvedStructure structure) {
        var bounds = new AABB(origin);
        for (var member : structure.members())
            bounds = bounds.minmax(new AABB(position(member.offset())));
        return bounds;
    }
}
