/*
 * Converts every smelting recipe in the context into a machine recipe with the same ingredient,
 * result and cooking time. Energy is the cooking time times a per-tick rate. Non-smelting recipes
 * are skipped, while a malformed smelting recipe aborts generation with an error.
 */
package zone.moddev.mc.lib.machine.recipe.generation;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;

import zone.moddev.mc.lib.machine.recipe.MachineRecipeBuilder;

public class SmeltingRecipeGenerator implements MachineRecipeGenerator {
    public static final long DEFAULT_ENERGY_PER_TICK = 20L;
    @Override public void generate(RecipeGenerationContext ctx, MachineRecipeOutput output) {
        GeneratorProperties p=ctx.properties(); p.requireOnly("input-group","output-group","energy-group","energy-per-tick");
        String input=p.string("input-group","input"), result=p.string("output-group","output"), power=p.string("energy-group","energy");
        // With the default rate of 20, a 200-tick smelt costs 4000 energy.
        long rate=p.longValue("energy-per-tick",DEFAULT_ENERGY_PER_TICK,1,Long.MAX_VALUE);
        for (RecipeHolder<?> holder : ctx.recipes()) {
            if (!(holder.value() instanceof SmeltingRecipe r)) continue;
            // Recipes with an empty result, more than one ingredient or no cooking time throw
            // rather than being skipped.
            ItemStack product=r.getResultItem(ctx.registries()); if (product.isEmpty() || r.getIngredients().size()!=1 || r.getCookingTime()<1) throw p.error("Invalid smelting recipe "+holder.id());
            long energy;
            // multiplyExact turns an overflowing product into a reported settings error.
            try { energy=Math.multiplyExact(rate,r.getCookingTime()); }
            catch(ArithmeticException ignored){ throw p.error("Energy cost overflows for "+holder.id()); }
            // The source recipe's namespace and path are nested in the id, so distinct smelting
            // recipes never collide.
            ResourceLocation id=ResourceLocation.fromNamespaceAndPath(ctx.recipeType().id().getNamespace(),"generated/"+ctx.recipeType().id().getPath()+"/smelting/"+holder.id().getNamespace()+"/"+holder.id().getPath());
            // The result is copied so the machine recipe does not share the smelting recipe's
            // stack.
            output.accept(id,MachineRecipeBuilder.recipe(ctx.recipeType()).inputItems(input,r.getIngredients().getFirst(),1).inputEnergy(power,energy).outputItem(result,product.copy()).time(r.getCookingTime()).build());
        }
    }
}
