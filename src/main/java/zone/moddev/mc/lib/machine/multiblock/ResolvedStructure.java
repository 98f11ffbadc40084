/*
 * Holds an immutable snapshot of a resolved multiblock: its members with local offsets and states,
 * its named requirement checks, and its integer measurements. The constructor copies the inputs
 * and rejects any structure that breaks the shape rules MultiblockInstance relies on.
 */
package zone.moddev.mc.lib.machine.multiblock;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

public record ResolvedStructure(List<StructureMember> members, List<StructureRequirement> requirements,
                                Map<String, Integer> measurements) {
    /**
     * The inputs are copied, so later changes to the caller's collections cannot leak in. A
     * structure has 1 to 4096 members, at most 4096 requirements and at most 64 measurements. Keys
     * and offsets are unique, and there is exactly one controller, at BlockPos.ZERO, the point
     * StructureTransform anchors at the owner.
     */
    public ResolvedStructure {
        members = List.copyOf(members);
        requirements = List.copyOf(requirements);
        measurements = Map.copyOf(measurements);
        if (members.isEmpty() || members.size() > 4096 || requirements.size() > 4096 || measurements.size() > 64)
            throw new IllegalArgumentException("Structure limits exceeded");
        var keys = new HashSet<String>();
        var positions = new HashSet<BlockPos>();
        int controllers = 0;
        for (var member : members) {
            if (!keys.add(member.key()) || !positions.add(member.offset()))
                throw new IllegalArgumentException("Duplicate member key/position");
            if (member.role().equals("controller")) {
                ++controllers;
                if (!member.offset().equals(BlockPos.ZERO))
                    throw new IllegalArgumentException("Controller must be at origin");
            }
        }
        if (controllers != 1) throw new IllegalArgumentException("Exactly one controller required");
        measurements.forEach((key, value) -> {
            if (key.isBlank() || key.length() > 128 || value < 0)
                throw new IllegalArgumentException("Invalid measurement");
        });
    }

    /**
     * A linear scan that throws NoSuchElementException for an unknown key.
     */
    public StructureMember member(String key) {
        return members.stream().filter(member -> member.key().equals(key)).findFirst().orElseThrow();
    }
}
