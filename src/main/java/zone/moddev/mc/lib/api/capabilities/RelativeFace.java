package zone.moddev.mc.lib.api.capabilities;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * A face of a block expressed relative to where the block points rather than where it stands. A
 * machine configures {@code FRONT} once and that setting follows it through every rotation.
 *
 * <p>Serializes as the lowercase name ({@code "front"}), so saved modes stay readable and survive a
 * reorder of the constants.
 */
public enum RelativeFace implements StringRepresentable {
    FRONT,
    BACK,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    /** The serialization codec, keyed by lowercase name. */
    public static final Codec<RelativeFace> CODEC = StringRepresentable.fromEnum(RelativeFace::values);

    /** The world side this relative face resolves to, given where the block points. */
    public Direction toWorld(Direction facing) {
        // A block pointing up or down has no horizontal front to turn about, so it uses a fixed
        // layout.
        return facing.getAxis().isVertical() ? toWorldVertical(facing) : switch (this) {
            case FRONT -> facing;
            case BACK -> facing.getOpposite();
            // Example: facing NORTH gives LEFT = EAST and RIGHT = WEST.
            case LEFT -> facing.getClockWise();
            case RIGHT -> facing.getCounterClockWise();
            case TOP -> Direction.UP;
            case BOTTOM -> Direction.DOWN;
        };
    }

    private Direction toWorldVertical(Direction facing) {
        // Example: facing UP gives LEFT = WEST, RIGHT = EAST; facing DOWN swaps them; TOP and
        // BOTTOM are always NORTH and SOUTH.
        Direction left = facing == Direction.UP ? Direction.WEST : Direction.EAST;
        return switch (this) {
            case FRONT -> facing;
            case BACK -> facing.getOpposite();
            case LEFT -> left;
            case RIGHT -> left.getOpposite();
            case TOP -> Direction.NORTH;
            case BOTTOM -> Direction.SOUTH;
        };
    }

    /** The relative face of a block pointing at {@code facing} that the given world side falls on. */
    public static RelativeFace of(Direction facing, Direction side) {
        // Both layouts map the six faces onto six distinct sides, so a non-null side always finds
        // a match.
        for (RelativeFace candidate : values()) {
            if (candidate.toWorld(facing) == side) {
                return candidate;
            }
        }
        // Reached only with a null side.
        throw new IllegalStateException("No face for " + side);
    }

    /** Where a block with the well-known {@code FACING} or {@code HORIZONTAL_FACING} property points. */
    public static Direction facing(BlockState state) {
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.getValue(BlockStateProperties.FACING);
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        // Blocks with neither property are treated as pointing NORTH.
        return Direction.NORTH;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
