// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    /** The nearest block shape the segment from-to runs into, or a miss at {@code to}. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo(), d = to.subtract(from);
        double best = Double.POSITIVE_INFINITY;
        BlockHitResult result = null;
        AABB span = new AABB(from, to);
        for (int x = (int) Math.floor(span.minX); x <= (int) Math.floor(span.maxX); x++)
            for (int y = (int) Math.floor(span.minY); y <= (int) Math.floor(span.maxY); y++)
                for (int z = (int) Math.floor(span.minZ); z <= (int) Math.floor(span.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) continue;
                    // Only block shapes are tested; Minecraft's clip also tests fluid shapes when
                    // the context asks for fluids.
                    for (AABB box : context.getBlockShape(state, this, pos).toAabbs()) {
                        AABB b = box.move(pos);
                        Optional<Vec3> hit = b.clip(from, to);
                        if (hit.isEmpty() || hit.get().distanceToSqr(from) >= best) continue;
                        Vec3 p = hit.get();
                        double e = 1.0E-7;
                        Direction face = d.x > 0 && p.x <= b.minX + e ? Direction.WEST : d.x < 0 && p.x >= b.maxX - e ? Direction.EAST
                                : d.y > 0 && p.y <= b.minY + e ? Direction.DOWN : d.y < 0 && p.y >= b.maxY - e ? Direction.UP
                                : d.z > 0 && p.z <= b.minZ + e ? Direction.NORTH : Direction.SOUTH;
                        best = p.distanceToSqr(from);
                        result = new BlockHitResult(p, face, pos, false);
                    }
                }
        if (result != null) return result;
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        Direction facing = ax >= ay && ax >= az ? (d.x > 0 ? Direction.EAST : Direction.WEST)
                : ay >= az ? (d.y > 0 ? Direction.UP : Direction.DOWN) : (d.z > 0 ? Direction.SOUTH : Direction.NORTH);
        // This miss faces along the ray from start to end; Minecraft's faces the nearest direction
        // of start minus end, the opposite way.
        return BlockHitResult.miss(to, facing, BlockPos.containing(to.x, to.y, to.z));
    }
}
