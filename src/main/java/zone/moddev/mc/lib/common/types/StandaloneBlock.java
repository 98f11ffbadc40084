package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.builders.MaterialBuilder;
import zone.moddev.mc.lib.common.codecs.BlockEntityTemplate;
import zone.moddev.mc.lib.common.codecs.BlockTemplate;
import zone.moddev.mc.lib.common.factories.MaterialFactory;
import zone.moddev.mc.lib.common.modules.DataModules;

/**
 * Standalone block definition: a block built directly from a module, with optional
 * factory data, template, runtime settings and block-entity factory data overrides.
 * <pre>{@code
 * {"module": "example_library:gizmo"}
 * {"module": "example_library:gizmo", "factory_data": {"heat_level": 3}}
 * }</pre>
 */
public record StandaloneBlock(
		ResourceLocation module,
		FactoryData factoryData,
		Optional<BlockTemplate> template,
		MaterialRuntimeSettings runtime,
		FactoryData blockEntityData) {
	/**
	 * Missing factory_data and block_entity_data default to FactoryData.EMPTY, and missing runtime
	 * to DEFAULT. A missing template falls back to the module's template in resolve.
	 */
	public static final Codec<StandaloneBlock> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			ResourceLocation.CODEC.fieldOf("module").forGetter(StandaloneBlock::module),
			FactoryData.CODEC.optionalFieldOf("factory_data", FactoryData.EMPTY).forGetter(StandaloneBlock::factoryData),
			BlockTemplate.CODEC.optionalFieldOf("template").forGetter(StandaloneBlock::template),
			MaterialRuntimeSettings.CODEC.optionalFieldOf("runtime", MaterialRuntimeSettings.DEFAULT)
					.forGetter(StandaloneBlock::runtime),
			FactoryData.CODEC.optionalFieldOf("block_entity_data", FactoryData.EMPTY)
					.forGetter(StandaloneBlock::blockEntityData)
	).apply(instance, StandaloneBlock::new));

	/** Convenience constructor for standalones without block-entity overrides. */
	public StandaloneBlock(ResourceLocation module, FactoryData factoryData,
	                       Optional<BlockTemplate> template, MaterialRuntimeSettings runtime) {
		// EMPTY also keeps the block_entity_data check in resolve from failing.
		this(module, factoryData, template, runtime, FactoryData.EMPTY);
	}

	/** Build the standalone block for {@code id}; when the module's part declares a block entity,
	 *  a block-entity template with the merged factory data is bound to the block. */
	public MaterialFactory.Result resolve(ResourceLocation id, DataModules.Block data) {
		var host = MaterialBuilder.create().setName(id).setRuntime(runtime).build();
		// The definition's factory_data is overlaid on the module's. The part must exist before
		// the checks below, because needsEntity and needsBlockEntity read it.
		var part = new MaterialPart(module, MaterialPart.Kind.BLOCK, data.requiredMod(), data.part(),
				data.factory(), merged(data.factoryData(), factoryData));
		if (part.needsEntity()) {
			throw new IllegalArgumentException(
					"Standalone blocks cannot use a module with a world entity: " + module);
		}
		// A block-entity override without a declared block-entity part has nothing to attach to.
		if (!part.needsBlockEntity() && !blockEntityData.equals(FactoryData.EMPTY)) {
			throw new IllegalArgumentException("block_entity_data needs a module with part.block_entity: "
					+ module);
		}

		// The block is named after the module but registered under id. Its type string is the
		// module's factory id.
		var block = template.orElse(data.template())
				.toBuilder()
				.setName(module)
				.setType(data.factory().toString())
				.forMaterial(id)
				.setRegistryName(id)
				.build();
		// This map holds at most one entry, keyed by the single part. It stays empty when the part
		// declares no block entity.
		var blockEntities = new HashMap<MaterialPart, MMDBlockEntity>();
		part.metadata().blockEntity().ifPresent(entity -> blockEntities.put(part,
				new BlockEntityTemplate(entity.factory(),
						merged(entity.factoryData(), blockEntityData)).bind(block)));
		// The item map is left empty when the built block has no item, since Map.of rejects null
		// values.
		return new MaterialFactory.Result(host, new MaterialContentPlan(id,
				(block.item() == null ? Map.of() : Map.of(part, block.item())),
				Map.of(part, block), Map.of(), null, Map.of(), Map.of(), blockEntities));
	}

	/**
	 * Overlay failures are rethrown naming the module. The original exception is not attached as
	 * the cause.
	 */
	private FactoryData merged(FactoryData base, FactoryData overrides) {
		try {
			return base.overlay(overrides);
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException("Standalone factory_data must be an object: " + module);
		}
	}
}
