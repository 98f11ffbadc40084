/*
 * Decodes an item defined straight from a module and resolves it into a material plan holding that
 * one item. resolve overlays the definition's factory_data on the module's and wraps the result in
 * an ITEM part. It refuses modules that need a world entity, then builds the item from the chosen
 * template.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.builders.MaterialBuilder;
import zone.moddev.mc.lib.common.codecs.ItemTemplate;
import zone.moddev.mc.lib.common.factories.MaterialFactory;
import zone.moddev.mc.lib.common.modules.DataModules;

/**
 * Standalone item definition: an item built directly from a module, with optional
 * factory data, template and runtime settings.
 * <pre>{@code
 * {"module": "example_library:oil_canister_small"}
 * }</pre>
 */
public record StandaloneItem(
		ResourceLocation module,
		FactoryData factoryData,
		Optional<ItemTemplate> template,
		MaterialRuntimeSettings runtime
) {
	public static final Codec<StandaloneItem> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			ResourceLocation.CODEC.fieldOf("module").forGetter(StandaloneItem::module),
			FactoryData.CODEC.optionalFieldOf("factory_data", FactoryData.EMPTY)
					.forGetter(StandaloneItem::factoryData),
			ItemTemplate.CODEC.optionalFieldOf("template").forGetter(StandaloneItem::template),
			MaterialRuntimeSettings.CODEC.optionalFieldOf("runtime", MaterialRuntimeSettings.DEFAULT)
					.forGetter(StandaloneItem::runtime)
	).apply(instance, StandaloneItem::new));

	public MaterialFactory.Result resolve(ResourceLocation id, DataModules.Item data) {
		var host = MaterialBuilder.create().setName(id).setRuntime(runtime).build();
		FactoryData merged;
		try {
			// Definition values override the module's, and the default EMPTY keeps the module's
			// data. A non-object value makes overlay throw, and the error is rethrown with the
			// module id in its message.
			merged = data.factoryData().overlay(factoryData);
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException("Standalone factory_data must be an object: " + module);
		}
		var part = new MaterialPart(module, MaterialPart.Kind.ITEM, data.requiredMod(), data.part(),
				data.factory(), merged);
		// This check runs before any item is built.
		if (part.needsEntity()) {
			throw new IllegalArgumentException("Standalone items cannot use a module with a world entity: "
					+ module);
		}
		// A definition template replaces the module's default. The builder's name is the module
		// id, while the material and registry name are the standalone id.
		var item = template.orElse(data.template())
				.toBuilder()
				.setName(module)
				.setType(data.factory().toString())
				.forMaterial(id)
				.setRegistryName(id)
				.build();
		// The item is keyed by its part; the block map is empty and there is no fluid.
		return new MaterialFactory.Result(host,
				new MaterialContentPlan(id, Map.of(part, item), Map.of(), Map.of(), null));
	}
}
