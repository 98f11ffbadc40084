// Stand-in for Minecraft's net.minecraft.world.level.block.PressurePlateBlock: a plate POWERED (15) while any entity is on it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class PressurePlateBlock extends BasePressurePlateBlock {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public PressurePlateBlock(BlockSetType type, BlockBehaviour.Properties properties) {
        super(properties, type);
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(POWERED); }

    @Override
    protected int getSignalForState(BlockState state) { return state.getValue(POWERED) ? 15 : 0; }

    @Override
    protected BlockState setSignalForState(BlockState state, int signal) { return state.setValue(POWERED, signal > 0); }

    /** 15 while any entity stands on the plate, 0 otherwise. */
    @Override
    protected int getSignalStrength(Level level, BlockPos pos) {
        // Vanilla counts only living entities when the set type's sensitivity is MOBS. This stub
        // counts every entity, whatever the type.
        return level.getEntitiesOfClass(Entity.class, TOUCH_AABB.move(pos),
                entity -> !entity.isSpectator() && !entity.isIgnoringBlockTriggers()).isEmpty() ? 0 : 15;
    }
}
