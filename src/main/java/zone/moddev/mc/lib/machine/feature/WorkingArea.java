/*
 * Describes a box of blocks as right/up/forward offsets from a machine origin facing a given
 * direction, with each bound within ±128. The box can be turned into a world AABB or grown
 * horizontally for range upgrades. A flat index maps onto block positions so callers can walk the
 * area one block at a time. Indices run right fastest, then forward, then up.
 */
package zone.moddev.mc.lib.machine.feature;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public record WorkingArea(
        int minRight,
        int minUp,
        int minForward,
        int maxRight,
        int maxUp,
        int maxForward
) {
    public WorkingArea {
        // Bounds are inclusive, so a min equal to its max gives a slab one block thick.
        if (minRight > maxRight || minUp > maxUp || minForward > maxForward) {
            throw new IllegalArgumentException("Reversed working area");
        }
        for (int value : new int[]{minRight, minUp, minForward, maxRight, maxUp, maxForward}) {
            if (value < -128 || value > 128) {
                throw new IllegalArgumentException("Working area exceeds 128 blocks");
            }
        }
    }

    public AABB bounds(BlockPos origin, Direction front) {
        final Direction right = right(front);
        final Direction up = up(front);
        final BlockPos first = origin.relative(right, minRight).relative(up, minUp).relative(front, minForward);
        final BlockPos last = origin.relative(right, maxRight).relative(up, maxUp).relative(front, maxForward);
        // Rotation can swap the corners' order, so each axis takes the min and the max; the +1
        // makes the box cover the far block, e.g. x offsets 0..2 give 0 to 3.
        return new AABB(
                Math.min(first.getX(), last.getX()), Math.min(first.getY(), last.getY()), Math.min(first.getZ(), last.getZ()),
                Math.max(first.getX(), last.getX()) + 1, Math.max(first.getY(), last.getY()) + 1, Math.max(first.getZ(), last.getZ()) + 1
        );
    }

    private static Direction right(Direction front) {
        // Facing up or down has no clockwise turn, so fixed axes are used: up-facing takes WEST as
        // right, down-facing takes EAST, and both take NORTH as up.
        return front.getAxis().isVertical() ? (front == Direction.UP ? Direction.WEST : Direction.EAST) : front.getClockWise();
    }

    private static Direction up(Direction front) {
        return front.getAxis().isVertical() ? Direction.NORTH : Direction.UP;
    }

    public int width() { return maxRight - minRight + 1; }
    public int height() { return maxUp - minUp + 1; }
    public int depth() { return maxForward - minForward + 1; }
    public int size() { return width() * height() * depth(); }

    public WorkingArea expandHorizontal(int radius) {
        if (radius < 0 || radius > 128) {
            throw new IllegalArgumentException("Invalid range growth");
        }
        // Only the right and forward ranges grow; the up range is unchanged.
        return new WorkingArea(
                growMin(minRight, maxRight, radius), minUp,
                growMin(minForward, maxForward, radius),
                growMax(minRight, maxRight, radius), maxUp,
                growMax(minForward, maxForward, radius)
        );
    }

    // An axis lying entirely on one side of the origin grows by twice the radius away from it.
    private static int growMin(int min, int max, int radius) {
        // Example: right 1..3 with radius 2 becomes 1..7, while a centred -1..1 becomes -3..3.
        // Results are clamped to ±128.
        return Math.max(-128, min - (min > 0 ? 0 : max < 0 ? 2 * radius : radius));
    }

    private static int growMax(int min, int max, int radius) {
        return Math.min(128, max + (max < 0 ? 0 : min > 0 ? 2 * radius : radius));
    }

    public int row(int index) {
        Objects.checkIndex(index, size());
        // Example: width 3, depth 2 and index 4 give row 1, column 1, layer 0. checkIndex throws
        // for any index outside 0 to size()-1.
        return (index / width()) % depth();
    }

    public BlockPos blockAt(BlockPos origin, Direction front, int index) {
        final int row = row(index);
        // An area wholly behind the origin counts rows backward from maxForward, so its row 0 is
        // the layer nearest the origin; other areas start at minForward.
        final int forward = maxForward < 0 ? maxForward - row : minForward + row;
        return origin.relative(right(front), minRight + index % width())
                .relative(up(front), minUp + index / (width() * depth()))
                .relative(front, forward).immutable();
    }

    // Odd rows are walked in reverse so consecutive indices stay adjacent.
    public BlockPos snakeBlockAt(BlockPos origin, Direction front, int index) {
        final int row = row(index), column = index % width();
        // Mirrors the column within its row: with width 3, index 3 (row 1, column 0) maps to index
        // 5, which is column 2.
        final int ordered = (row & 1) == 0 ? index : index - column + width() - 1 - column;
        return blockAt(origin, front, ordered);
    }

    public Iterable<BlockPos> blocks(BlockPos origin, Direction front) {
        // The origin is captured as immutable, and each new iterator restarts at index 0, so the
        // Iterable can be walked more than once.
        final BlockPos fixedOrigin = origin.immutable();
        return () -> new Iterator<>() {
            private int index;
            @Override public boolean hasNext() { return index < size(); }
            @Override public BlockPos next() {
                if (!hasNext()) throw new NoSuchElementException();
                return blockAt(fixedOrigin, front, index++);
            }
        };
    }

    public interface Provider {
        WorkingArea baseWorkingArea();
        default int rangeUpgrades() { return 0; }
        default WorkingArea workingArea() {
            // The upgrade count comes from rangeUpgrades(), which returns zero unless it is
            // overridden.
            return RangeUpgrades.apply(baseWorkingArea(), rangeUpgrades());
        }
    }
}
