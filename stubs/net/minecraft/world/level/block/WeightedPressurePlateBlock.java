// Stand-in for Minecraft's net.minecraft.world.level.block.WeightedPressurePlateBlock: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;

public class WeightedPressurePlateBlock extends Block {
    private final int maxWeight;
    private final BlockSetType type;

    public WeightedPressurePlateBlock(int maxWeight, BlockSetType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.maxWeight = maxWeight;
        this.type = type;
    }
}
