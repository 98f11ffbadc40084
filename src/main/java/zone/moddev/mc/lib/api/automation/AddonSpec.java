/*
 * Describes a transfer addon: which resource it moves, in which direction, how much per operation
 * and how often, what energy it costs and whether it filters.
 */
package zone.moddev.mc.lib.api.automation;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.capabilities.IoMode;

public record AddonSpec(
        ResourceLocation type,
        ResourceType<?> resource,
        IoMode direction,
        int batch,
        int interval,
        long energyPerUnit,
        boolean filters
) {
    public AddonSpec {
        Objects.requireNonNull(type);
        Objects.requireNonNull(resource);
        Objects.requireNonNull(direction);
        // Rejects a disabled direction, a non-positive batch or interval, and negative energy;
        // zero energy per unit is allowed.
        if (direction == IoMode.DISABLED
                || batch <= 0
                || interval <= 0
                || energyPerUnit < 0) {
            throw new IllegalArgumentException("Invalid transfer addon specification");
        }
    }

    public boolean accepts(ResourceGroup<?> group) {
        // Resource types are compared by identity, so a group matches only the same ResourceType
        // instance.
        return group.type() == resource && group.supports(direction);
    }

    public boolean conflictsWith(AddonSpec other) {
        // Two specs on the same resource conflict when both can insert or both can extract; one
        // that only inserts and one that only extracts do not conflict.
        return resource == other.resource
                && (direction.canInsert() && other.direction.canInsert()
                || direction.canExtract() && other.direction.canExtract());
    }
}
