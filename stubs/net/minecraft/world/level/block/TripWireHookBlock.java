// Stand-in for Minecraft's net.minecraft.world.level.block.TripWireHookBlock: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TripWireHookBlock extends Block {
    public TripWireHookBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
