// Stand-in for Minecraft's net.minecraft.world.level.block.PressurePlateBlock: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.phys.AABB;

public class PressurePlateBlock extends Block {
    protected static final AABB TOUCH_AABB = new AABB(0.0625, 0.0, 0.0625, 0.9375, 0.25, 0.9375);

    protected final BlockSetType type;

    public PressurePlateBlock(BlockSetType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
    }

    /** 15 while any entity stands on the plate, 0 otherwise. */
    protected int getSignalStrength(Level level, BlockPos pos) {
        return level.getEntitiesOfClass(Entity.class, TOUCH_AABB.move(pos),
                entity -> !entity.isSpectator() && !entity.isIgnoringBlockTriggers()).isEmpty() ? 0 : 15;
    }
}
