/*
 * Shared static map from id to script recipe generator. The registry fills it and the dispatching
 * generator reads it; entries are never removed.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.machine.recipe.generation.MachineRecipeGenerator;

final class ScriptRecipeGenerators {
	private static final Map<ResourceLocation, MachineRecipeGenerator> generators = new ConcurrentHashMap<>();

	private ScriptRecipeGenerators() {
	}

	static void register(ResourceLocation id, MachineRecipeGenerator generator) {
		// putIfAbsent checks and inserts in one atomic step, so a second registration under the
		// same id throws and the first generator stays in place.
		if (generators.putIfAbsent(id, generator) != null) {
			throw new IllegalArgumentException("Duplicate script recipe generator " + id);
		}
	}

	static Optional<MachineRecipeGenerator> get(ResourceLocation id) {
		return Optional.ofNullable(generators.get(id));
	}
}
