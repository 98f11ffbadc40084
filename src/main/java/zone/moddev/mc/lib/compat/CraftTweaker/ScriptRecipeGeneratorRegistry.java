/*
 * Script entry point for adding and checking recipe generators. register builds an mmdlib id from
 * the name and wraps the script function in a generator that makes a new ScriptRecipeGeneration
 * for each call. It stores that generator in the shared store and returns the id as text. exists
 * queries the same store.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/machines/RecipeGenerators")
@ZenCodeType.Name("mods.mmdlib.RecipeGenerators")
public final class ScriptRecipeGeneratorRegistry {
	private ScriptRecipeGeneratorRegistry() {
	}

	@ZenCodeType.Method
	public static String register(String name, ScriptRecipeGeneratorFunction generator) {
		ScriptDefinitions.catalog();
		ResourceLocation id = ScriptDefinitionProperties.mmdlibId(name, "recipe generator");
		// A name that is already registered makes the store throw IllegalArgumentException, and
		// the earlier generator is kept.
		ScriptRecipeGenerators.register(id, (context, output) -> generator.generate(new ScriptRecipeGeneration(context, output)));
		return id.toString();
	}

	@ZenCodeType.Method
	public static boolean exists(String id) {
		// ResourceLocation.parse throws on a malformed id rather than returning false.
		return ScriptRecipeGenerators.get(ResourceLocation.parse(id)).isPresent();
	}
}
