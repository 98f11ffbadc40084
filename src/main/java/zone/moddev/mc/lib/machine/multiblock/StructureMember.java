/*
 * Describes one block of a structure: a unique key, a role, an offset from the controller, and the
 * block state it should hold before any rotation.
 */
package zone.moddev.mc.lib.machine.multiblock;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record StructureMember(String key, String role, BlockPos offset, BlockState state) {
    /**
     * Air is rejected because empty space is expressed as a requirement; the offset is made
     * immutable.
     */
    public StructureMember {
        if (key.isBlank() || key.length() > 128 || role.isBlank() || role.length() > 128)
            throw new IllegalArgumentException("Invalid member key/role");
        offset = offset.immutable();
        Objects.requireNonNull(state);
        if (state.isAir()) throw new IllegalArgumentException("Air is a requirement, not a member");
    }
}
