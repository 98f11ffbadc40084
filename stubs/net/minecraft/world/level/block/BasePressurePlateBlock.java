// Stand-in for Minecraft's net.minecraft.world.level.block.BasePressurePlateBlock: a plate powered while entities are on it,
// rechecked every getPressedTime() ticks until they leave; it powers its neighbours and, strongly, the block below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.phys.AABB;

public abstract class BasePressurePlateBlock extends Block {
    protected static final AABB TOUCH_AABB = new AABB(0.0625, 0.0, 0.0625, 0.9375, 0.25, 0.9375);

    protected final BlockSetType type;

    protected BasePressurePlateBlock(BlockBehaviour.Properties properties, BlockSetType type) {
        super(properties);
        this.type = type;
    }

    protected int getPressedTime() { return 20; }

    protected abstract int getSignalStrength(Level level, BlockPos pos);

    protected abstract int getSignalForState(BlockState state);

    protected abstract BlockState setSignalForState(BlockState state, int signal);

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!level.isClientSide && getSignalForState(state) == 0) checkPressed(level, pos, state, 0);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int signal = getSignalForState(state);
        if (signal > 0) checkPressed(level, pos, state, signal);
    }

    /**
     * Vanilla also plays the set type's click-on or click-off sound and emits an activate or
     * deactivate game event when the plate presses or releases. This stub only updates the state,
     * the neighbours and the scheduled recheck.
     */
    private void checkPressed(Level level, BlockPos pos, BlockState state, int current) {
        int signal = getSignalStrength(level, pos);
        if (current != signal) {
            level.setBlock(pos, setSignalForState(state, signal), UPDATE_CLIENTS);
            updateNeighbours(level, pos);
        }
        if (signal > 0) level.scheduleTick(pos, this, getPressedTime());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!movedByPiston && !state.is(newState.getBlock())) {
            if (getSignalForState(state) > 0) updateNeighbours(level, pos);
            super.onRemove(state, level, pos, newState, movedByPiston);
        }
    }

    protected void updateNeighbours(Level level, BlockPos pos) {
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.below(), this);
    }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return getSignalForState(state); }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return direction == Direction.UP ? getSignalForState(state) : 0;
    }
}
