/*
 * Sink receiving each generated recipe with its id; a lambda can implement it.
 */
package zone.moddev.mc.lib.machine.recipe.generation;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.machine.recipe.MachineRecipe;

@FunctionalInterface
public interface MachineRecipeOutput { void accept(ResourceLocation id, MachineRecipe recipe); }
