/*
 * Adds a per-material builder template to the block implementation contract; blockClass and the
 * two-argument create are re-declared and stay abstract.
 */
package zone.moddev.mc.lib.api;

import net.minecraft.world.level.block.Block;

import zone.moddev.mc.lib.common.builders.BlockBuilder;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDMaterial;

/** Block-type implementation that also supplies a builder template. */
public interface BlockTypeFactory<B extends Block> extends BlockImplementation<B> {

	@Override
	Class<B> blockClass();

	BlockBuilder template(MMDMaterial material);

	@Override
	B create(MMDMaterial material, MMDBlock definition);
}
