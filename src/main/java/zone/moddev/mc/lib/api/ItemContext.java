/*
 * Bundles what an item implementation needs to build one generated item: the material, item
 * definition, part, properties, tool tier, armor material holder and a supplier of the projectile
 * entity type.
 */
package zone.moddev.mc.lib.api;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

import zone.moddev.mc.lib.common.runtime.MaterialProjectile;
import zone.moddev.mc.lib.common.runtime.MaterialToolTier;
import zone.moddev.mc.lib.common.types.FactoryData;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialPart;

/** Context supplied when creating a generated item. */
public interface ItemContext {

	MMDMaterial material();

	MMDItem definition();

	MaterialPart part();

	/**
	 * Read from the part, so it always matches part().factoryData().
	 */
	default FactoryData factoryData() {
		return part().factoryData();
	}

	Item.Properties properties();

	MaterialToolTier tier();

	Holder<ArmorMaterial> armor();

	Supplier<EntityType<MaterialProjectile>> projectile();
}
