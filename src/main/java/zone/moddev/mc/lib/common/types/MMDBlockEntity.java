/*
 * Holds a block entity's name, material, block, factory id and factory data, and the constructor
 * rejects null for every component.
 */
package zone.moddev.mc.lib.common.types;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** A loadable block entity, linked to its block. */
public record MMDBlockEntity(ResourceLocation name, ResourceLocation material, ResourceLocation block, ResourceLocation factory, FactoryData factoryData) {
	public MMDBlockEntity {
		Objects.requireNonNull(name);
		Objects.requireNonNull(material);
		Objects.requireNonNull(block);
		Objects.requireNonNull(factory);
		Objects.requireNonNull(factoryData);
	}
}
