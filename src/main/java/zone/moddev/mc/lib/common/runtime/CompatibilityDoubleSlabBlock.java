/*
 * A slab block that starts as a full double slab and not waterlogged, instead of the usual single
 * bottom slab.
 */
package zone.moddev.mc.lib.common.runtime;

import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class CompatibilityDoubleSlabBlock extends SlabBlock {
    public CompatibilityDoubleSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(TYPE, SlabType.DOUBLE).setValue(WATERLOGGED, false));
    }
}
