/*
 * Bundles an item id with an optional part id and optional material properties.
 */
package zone.moddev.mc.lib.machine.internals;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.types.MaterialProperties;

public record PartSubject(ResourceLocation item, Optional<ResourceLocation> part, Optional<MaterialProperties> material) {
}
