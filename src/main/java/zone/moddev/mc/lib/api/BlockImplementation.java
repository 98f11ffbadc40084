/*
 * Contract for code that makes the block of a material part, built from layered create overloads.
 * The context form unpacks into the three-argument form, which by default falls through to the
 * two-argument form only when the factory data is empty. An implementation that accepts factory
 * data must override the three-argument create.
 */
package zone.moddev.mc.lib.api;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import zone.moddev.mc.lib.common.runtime.MaterialBlockItem;
import zone.moddev.mc.lib.common.types.FactoryData;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialPart;

/** Creates the blocks of material parts. */
public interface BlockImplementation<B extends Block> {

	Class<B> blockClass();

	B create(MMDMaterial material, MMDBlock definition);

	default B create(MMDMaterial material, MMDBlock definition, FactoryData data) {
		// The two-argument create would silently drop non-empty data, so it is refused unless this
		// overload is overridden.
		if (!data.equals(FactoryData.EMPTY)) {
			throw new IllegalArgumentException("Implementation must explicitly decode its factory_data");
		}
		return create(material, definition);
	}

	default B create(BlockContext context) {
		return create(context.material(), context.definition(), context.factoryData());
	}

	/**
	 * Does no checks by default; overriding it is how an implementation inspects a part.
	 */
	default void validate(MaterialPart part) {
	}

	/** Creates the block item. The default is a material block item. */
	default Item createItem(Block block, ItemContext context) {
		return new MaterialBlockItem(block, context.properties(), context.material());
	}
}
