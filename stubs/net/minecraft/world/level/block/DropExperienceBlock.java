// Stand-in for Minecraft's net.minecraft.world.level.block.DropExperienceBlock: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DropExperienceBlock extends Block {
    private final IntProvider xpRange;

    public DropExperienceBlock(IntProvider xpRange, BlockBehaviour.Properties properties) {
        super(properties);
        // xpRange is never read in this stub, unlike Minecraft, which drops that much experience
        // when the block breaks.
        this.xpRange = xpRange;
    }
}
