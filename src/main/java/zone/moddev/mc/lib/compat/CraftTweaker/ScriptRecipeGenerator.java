/*
 * Generator used by data-defined machines that hands the work to a script-registered generator
 * named by the required "script" property. It looks that id up in the shared script store and
 * raises a property error if nothing is registered under it. It then passes on the context with
 * "script" removed, so the script generator sees only its own properties.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.machine.recipe.generation.GeneratorProperties;
import zone.moddev.mc.lib.machine.recipe.generation.MachineRecipeGenerator;
import zone.moddev.mc.lib.machine.recipe.generation.MachineRecipeOutput;
import zone.moddev.mc.lib.machine.recipe.generation.RecipeGenerationContext;

public final class ScriptRecipeGenerator implements MachineRecipeGenerator {
	@Override
	public void generate(RecipeGenerationContext context, MachineRecipeOutput output) {
		GeneratorProperties properties = context.properties();
		ResourceLocation id = ResourceLocation.parse(properties.requiredString("script"));
		MachineRecipeGenerator generator = ScriptRecipeGenerators.get(id)
			.orElseThrow(() -> properties.error("No script recipe generator " + id + "; register it with mods.mmdlib.RecipeGenerators in a #loader mmdlib script (CraftTweaker must be installed)"));
		generator.generate(context.withProperties(properties.without("script")), output);
	}
}
