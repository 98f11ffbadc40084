/*
 * Bundles what a block implementation needs to build one generated block: the material, block
 * definition, part, prepared properties, two block set types, a supplier of the base block state
 * and the events.
 */
package zone.moddev.mc.lib.api;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;

import zone.moddev.mc.lib.common.types.FactoryData;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialPart;

/** Context supplied when creating a generated block. */
public interface BlockContext {

	MMDMaterial material();

	MMDBlock definition();

	MaterialPart part();

	/**
	 * Read from the part, so it always matches part().factoryData().
	 */
	default FactoryData factoryData() {
		return part().factoryData();
	}

	BlockBehaviour.Properties properties();

	BlockSetType blockSetType();

	BlockSetType materialBlockSetType();

	Supplier<BlockState> baseBlock();

	MaterialEvents events();

	/**
	 * Empty unless an implementing class overrides it, so callers must handle the case with no
	 * block entity.
	 */
	default Optional<BlockEntityBinding<?>> blockEntity() {
		return Optional.empty();
	}
}
