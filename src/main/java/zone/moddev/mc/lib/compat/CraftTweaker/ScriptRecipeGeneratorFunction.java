/*
 * Callback a script passes to RecipeGenerators.register. It is invoked each time the registered
 * generator runs, with a fresh view over that run's context and output.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/machines/RecipeGeneratorFunction")
@ZenCodeType.Name("mods.mmdlib.RecipeGeneratorFunction")
@FunctionalInterface
public interface ScriptRecipeGeneratorFunction {
	@ZenCodeType.Method
	void generate(ScriptRecipeGeneration generation);
}
