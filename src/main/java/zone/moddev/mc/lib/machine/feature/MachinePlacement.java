/*
 * Describes a machine being placed: the world, the position, the block state, the optional placer
 * and the placing item.
 */
package zone.moddev.mc.lib.machine.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public record MachinePlacement(Level level,
                               BlockPos position,
                               BlockState state,
                               @Nullable Player placer,
                               ItemStack item) {
    public MachinePlacement {
        // Stores an immutable position and a copy of the item, and item() copies again, so stacks
        // handed in or out cannot change the record.
        position = position.immutable();
        item = item.copy();
    }

    @Override
    public ItemStack item() {
        return item.copy();
    }
}
