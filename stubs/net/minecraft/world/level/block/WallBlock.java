// Stand-in for Minecraft's net.minecraft.world.level.block.WallBlock: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WallBlock extends Block {
    public WallBlock(BlockBehaviour.Properties properties) {
        // This stub adds no wall state properties or shapes, unlike Minecraft's WallBlock, which
        // defines both.
        super(properties);
    }
}
