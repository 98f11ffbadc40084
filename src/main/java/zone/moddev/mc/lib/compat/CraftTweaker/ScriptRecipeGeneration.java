/*
 * Exposes one recipe generation run to CraftTweaker scripts: a script reads the run's recipe type,
 * its generator properties and its item tags, and then starts recipes. Every method reads the
 * context given at construction. Each recipe builder receives the same output, so everything a
 * script emits lands in that run's output. The constructor is package-private, so scripts only get
 * instances that code in this package has built around a live run.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.machine.recipe.generation.MachineRecipeOutput;
import zone.moddev.mc.lib.machine.recipe.generation.RecipeGenerationContext;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/machines/RecipeGeneration")
@ZenCodeType.Name("mods.mmdlib.RecipeGeneration")
public final class ScriptRecipeGeneration {
	private final RecipeGenerationContext context;
	private final MachineRecipeOutput output;

	ScriptRecipeGeneration(RecipeGenerationContext context, MachineRecipeOutput output) {
		this.context = context;
		this.output = output;
	}

	@ZenCodeType.Getter("recipeType")
	public String getRecipeType() {
		return context.recipeType().id().toString();
	}

	@ZenCodeType.Method
	public String property(String name, @ZenCodeType.OptionalString String fallback) {
		return context.properties().string(name, fallback);
	}

	@ZenCodeType.Method
	public int intProperty(String name, int fallback) {
		// The full int range is passed as the bounds, so range checking never rejects an int value
		// and only a missing or unreadable property falls back.
		return context.properties().integer(name, fallback, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	@ZenCodeType.Method
	public double doubleProperty(String name, double fallback) {
		// -Double.MAX_VALUE is the most negative finite double (Double.MIN_VALUE would be the
		// smallest positive one), so the bounds cover every finite double.
		return context.properties().decimal(name, fallback, -Double.MAX_VALUE, Double.MAX_VALUE);
	}

	@ZenCodeType.Method
	public String[] tagIds(String prefix) {
		// The results are sorted so scripts see a stable order. An empty prefix matches every tag
		// id; the prefix "c:ingots/" would keep "c:ingots/iron" but drop "c:nuggets/iron".
		return context.tags().items().keySet().stream()
				.map(ResourceLocation::toString)
				.filter(id -> id.startsWith(prefix))
				.sorted()
				.toArray(String[]::new);
	}

	@ZenCodeType.Method
	public boolean hasTag(String id) {
		// ResourceLocation.parse throws on a malformed id. A tag that exists but has no members is
		// reported as absent.
		return !context.tags().members(ResourceLocation.parse(id)).isEmpty();
	}

	@ZenCodeType.Method
	public IItemStack[] tagItems(String id) {
		return context.tags().members(ResourceLocation.parse(id)).stream()
				.map(holder -> IItemStack.of(new ItemStack(holder.value())))
				.toArray(IItemStack[]::new);
	}

	@ZenCodeType.Method
	public ScriptGeneratedRecipe recipe(String name) {
		var type = context.recipeType();
		return new ScriptGeneratedRecipe(
				type,
				context.tags(),
				ResourceLocation.fromNamespaceAndPath(type.id().getNamespace(), name),
				output);
	}
}
