// Stand-in for Minecraft's net.minecraft.world.level.block.WeightedPressurePlateBlock: a plate whose POWER grows with the
// number of entities on it, up to 15 at maxWeight.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class WeightedPressurePlateBlock extends BasePressurePlateBlock {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    private final int maxWeight;

    public WeightedPressurePlateBlock(int maxWeight, BlockSetType type, BlockBehaviour.Properties properties) {
        super(properties, type);
        this.maxWeight = maxWeight;
        registerDefaultState(defaultBlockState().setValue(POWER, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(POWER); }

    @Override
    protected int getPressedTime() { return 10; }

    @Override
    protected int getSignalForState(BlockState state) { return state.getValue(POWER); }

    @Override
    protected BlockState setSignalForState(BlockState state, int signal) { return state.setValue(POWER, signal); }

    @Override
    protected int getSignalStrength(Level level, BlockPos pos) {
        int count = Math.min(level.getEntitiesOfClass(Entity.class, TOUCH_AABB.move(pos),
                entity -> !entity.isSpectator() && !entity.isIgnoringBlockTriggers()).size(), maxWeight);
        return count == 0 ? 0 : (int) Math.ceil(count / (float) maxWeight * 15.0F);
    }
}
