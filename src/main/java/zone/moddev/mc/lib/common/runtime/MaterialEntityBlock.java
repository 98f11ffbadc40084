/*
 * Defines a block that creates and ticks its block entity through a prepared factory, using the
 * block entity type from the supplier. The supplier is read on each call, so it can refer to a
 * type registered after the block. When the block is removed, DropsContents.onRemove runs before
 * the superclass handling. The superclass removes the block entity when the block changes, so
 * DropsContents can still reach it.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import zone.moddev.mc.lib.common.factories.BlockEntityFactories;

public class MaterialEntityBlock<E extends BlockEntity> extends Block implements EntityBlock {
    private final BlockEntityFactories.Prepared<E> factory;
    private final Supplier<BlockEntityType<E>> type;

    public MaterialEntityBlock(BlockBehaviour.Properties properties,
                               BlockEntityFactories.Prepared<E> factory,
                               Supplier<BlockEntityType<E>> type) {
        super(properties);
        this.factory = Objects.requireNonNull(factory);
        this.type = Objects.requireNonNull(type);
    }

    @Override
    public E newBlockEntity(BlockPos position, BlockState state) {
        // The factory builds the entity at the given position with this block's own type.
        return factory.create(type.get(), position, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> requested) {
        // The factory receives both the requested type and this block's type, and its returned
        // ticker, possibly null, is handed back unchanged.
        return factory.ticker(level, requested, type.get());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // The moved flag is not passed here; it goes only to the superclass call.
        DropsContents.onRemove(state, level, pos, replacement);
        super.onRemove(state, level, pos, replacement, moved);
    }
}
