/*
 * A plate block with a FACING state. Placement sets FACING to the reverse of the player's main
 * look direction, and the shape is a one-pixel slab against the face opposite FACING. Every
 * direction maps to a box built once, so shape lookups create nothing new.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A plate one pixel thick lying against the face it was placed on; FACING points away from that face. */
public class PlateBlock extends Block {
    /**
     * One pixel of a 16-pixel block.
     */
    private static final double T = 1 / 16.0;
    /**
     * Each box lies against the face opposite its key: UP spans y 0 to 1/16 on the floor, EAST
     * spans x 0 to 1/16 against the west side.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Map.of(
            Direction.UP, Shapes.box(0, 0, 0, 1, T, 1),
            Direction.DOWN, Shapes.box(0, 1 - T, 0, 1, 1, 1),
            Direction.SOUTH, Shapes.box(0, 0, 0, 1, 1, T),
            Direction.NORTH, Shapes.box(0, 0, 1 - T, 1, 1, 1),
            Direction.EAST, Shapes.box(0, 0, 0, T, 1, 1),
            Direction.WEST, Shapes.box(1 - T, 0, 0, 1, 1, 1)));

    public PlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // UP by default: a plate on the floor.
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Looking down gives FACING UP, a floor plate; looking north gives SOUTH, whose box (z 0
        // to 1/16) sits against the north side.
        return defaultBlockState().setValue(BlockStateProperties.FACING,
                context.getNearestLookingDirections()[0].getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(BlockStateProperties.FACING));
    }
}
