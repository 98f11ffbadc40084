/*
 * A named rule tested at an offset; continuous ones are re-tested every tick, the rest only at
 * commit.
 */
package zone.moddev.mc.lib.machine.multiblock;

import net.minecraft.core.BlockPos;

public record StructureRequirement(String rule, BlockPos offset, boolean continuous) {
    public StructureRequirement {
        if (rule.isBlank() || rule.length() > 128)
            throw new IllegalArgumentException("Invalid rule");
        offset = offset.immutable();
    }
}
