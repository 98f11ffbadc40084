/*
 * Decodes a fluid defined straight from a module and resolves it into a material plan holding just
 * that fluid. resolve starts from the definition's template or else the module's. It names the
 * fluid after the module, registers it under the given id, and applies the module's factory with
 * the module's factory data unchanged, since this record has no factory_data field. Tint,
 * temperature, density and viscosity each replace the template's value only when present.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.builders.FluidBuilder;
import zone.moddev.mc.lib.common.builders.MaterialBuilder;
import zone.moddev.mc.lib.common.codecs.FluidTemplate;
import zone.moddev.mc.lib.common.factories.MaterialFactory;
import zone.moddev.mc.lib.common.modules.DataModules;

/**
 * Standalone fluid definition: a fluid backed directly by a module implementation.
 * <pre>{@code
 * {
 *   "module": "example_library:fluid/gunpowder",
 *   "density": 4000,
 *   "viscosity": 4000,
 *   "temperature": -100,
 *   "tint": 8421504
 * }
 * }</pre>
 */
public record StandaloneFluid(ResourceLocation module, Optional<FluidTemplate> template,
                              Optional<Integer> tint, Optional<Integer> temperature,
                              Optional<Integer> density, Optional<Integer> viscosity,
                              MaterialRuntimeSettings runtime) {
	/**
	 * Tint and temperature accept any int, so a negative temperature is valid; a density or
	 * viscosity below 1 fails decoding. A missing runtime falls back to the default settings.
	 */
	public static final Codec<StandaloneFluid> CODEC = RecordCodecBuilder.create(instance ->
			instance.group(
					ResourceLocation.CODEC.fieldOf("module").forGetter(StandaloneFluid::module),
					FluidTemplate.CODEC.optionalFieldOf("template").forGetter(StandaloneFluid::template),
					Codec.INT.optionalFieldOf("tint").forGetter(StandaloneFluid::tint),
					Codec.INT.optionalFieldOf("temperature").forGetter(StandaloneFluid::temperature),
					// Density and viscosity must be positive when given.
					Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("density")
							.forGetter(StandaloneFluid::density),
					Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("viscosity")
							.forGetter(StandaloneFluid::viscosity),
					MaterialRuntimeSettings.CODEC.optionalFieldOf("runtime", MaterialRuntimeSettings.DEFAULT)
							.forGetter(StandaloneFluid::runtime)
			).apply(instance, StandaloneFluid::new));

	/** Convenience constructor for a definition with only a module and default settings. */
	public StandaloneFluid(ResourceLocation module) {
		// With every override empty, resolve builds the module's template as it is.
		this(module, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
				Optional.empty(), MaterialRuntimeSettings.DEFAULT);
	}

	public MaterialFactory.Result resolve(ResourceLocation id, DataModules.Fluid data) {
		// The host material carries the id and runtime settings and becomes the first half of the
		// result.
		var host = MaterialBuilder.create().setName(id).setRuntime(runtime).build();
		FluidBuilder builder = template.orElse(data.template())
				.toBuilder()
				.setName(module)
				.setRegistryName(id)
				.setFactory(data.factory())
				.setFactoryData(data.factoryData());
		// Each setter's returned builder is kept before the next override is applied.
		if (tint.isPresent()) builder = builder.setTintColor(tint.get());
		if (temperature.isPresent()) builder = builder.setTemperature(temperature.get());
		if (density.isPresent()) builder = builder.setDensity(density.get());
		if (viscosity.isPresent()) builder = builder.setViscosity(viscosity.get());
		var fluid = builder.buildFor(id);
		// The fluid goes in the plan's fifth position; the item, block and remaining maps are
		// empty.
		return new MaterialFactory.Result(host, new MaterialContentPlan(id, Map.of(), Map.of(), Map.of(),
				fluid, Map.of(), Map.of(), Map.of()));
	}
}
