package zone.moddev.mc.lib.common.runtime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Block entities whose contents are dropped when their block is removed. */
public interface DropsContents {
    /** Drops the stored contents into {@code level} at {@code pos}. */
    void dropContents(Level level, BlockPos pos);

    /**
     * Shared {@link net.minecraft.world.level.block.Block#onRemove} body for content-drop block
     * entities: contents spill on the server only when the block is replaced by a different block.
     */
    static void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement) {
        // Only the block type is compared, so a state change of the same block keeps the contents.
        // The client skips this.
        if (!state.is(replacement.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof DropsContents contents) {
            contents.dropContents(level, pos);
        }
    }
}
