/*
 * A per-position store of link ownership: link returns null for a free position, claim reports
 * success, and release drops a link.
 */
package zone.moddev.mc.lib.machine.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface StructureMembership {
    MemberLink link(Level level, BlockPos position);

    boolean claim(Level level, BlockPos position, MemberLink link);

    void release(Level level, BlockPos position, MemberLink link);

    default void availabilityChanged(Level level, BlockPos position) {
    }
}
