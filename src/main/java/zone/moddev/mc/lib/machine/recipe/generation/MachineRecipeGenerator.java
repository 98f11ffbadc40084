/*
 * Contract for producing machine recipes from a context into an output sink.
 */
package zone.moddev.mc.lib.machine.recipe.generation;

public interface MachineRecipeGenerator { void generate(RecipeGenerationContext ctx, MachineRecipeOutput output); }
