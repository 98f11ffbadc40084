/*
 * Adds a per-material builder template to the item implementation contract; itemClass and the
 * two-argument create are re-declared and stay abstract.
 */
package zone.moddev.mc.lib.api;

import net.minecraft.world.item.Item;

import zone.moddev.mc.lib.common.builders.ItemBuilder;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MMDMaterial;

/** Item-type implementation that also supplies a builder template. */
public interface ItemTypeFactory<I extends Item> extends ItemImplementation<I> {

	@Override
	Class<I> itemClass();

	ItemBuilder template(MMDMaterial material);

	@Override
	I create(MMDMaterial material, MMDItem definition);
}
