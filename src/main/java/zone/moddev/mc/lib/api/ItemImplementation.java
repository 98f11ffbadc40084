/*
 * Contract for code that makes the item of a material part. create(ItemContext) unpacks the
 * context into the three-argument create, which by default accepts only empty factory data before
 * it delegates to the two-argument create.
 */
package zone.moddev.mc.lib.api;

import net.minecraft.world.item.Item;

import zone.moddev.mc.lib.common.types.FactoryData;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialPart;

/** Creates the items of material parts. */
public interface ItemImplementation<I extends Item> {

	Class<I> itemClass();

	I create(MMDMaterial material, MMDItem definition);

	default I create(MMDMaterial material, MMDItem definition, FactoryData data) {
		// Refuses non-empty data rather than dropping it; an implementation that uses factory data
		// overrides this overload.
		if (!data.equals(FactoryData.EMPTY)) {
			throw new IllegalArgumentException("Implementation must explicitly decode its factory_data");
		}
		return create(material, definition);
	}

	default I create(ItemContext context) {
		return create(context.material(), context.definition(), context.factoryData());
	}

	default void validate(MaterialPart part) {
	}

	default boolean usesArmorMaterial() {
		return false;
	}
}
