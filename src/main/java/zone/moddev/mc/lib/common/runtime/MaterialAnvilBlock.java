package zone.moddev.mc.lib.common.runtime;

import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A material's anvil: it falls and opens the anvil menu like the vanilla one (the module tags it #minecraft:anvil). */
public class MaterialAnvilBlock extends AnvilBlock {
    public MaterialAnvilBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
