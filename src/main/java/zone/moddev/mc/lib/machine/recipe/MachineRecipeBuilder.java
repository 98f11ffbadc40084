package zone.moddev.mc.lib.machine.recipe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.material.Fluid;

import zone.moddev.mc.lib.machine.ingredient.FluidAmount;
import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;

/**
 * Builds a {@link MachineRecipe} of a given type, for a data generator or test:
 * <pre>{@code
 * MachineRecipeBuilder.recipe(MY_TYPE)
 *     .inputItems("input", Ingredient.of(ironOre), 1)
 *     .inputFluid("fluid", water, 1000)
 *     .inputEnergy("energy", 1_600)
 *     .outputItem("ingot", new ItemStack(ironIngot))
 *     .outputItem("byproduct", new ItemStack(slag), 0.5f)
 *     .outputFluid("waste", lava, 250)
 *     .time(200)
 *     .save(output, id);
 * }</pre>
 * Ingredients keep insertion order; the {@code input*} helpers append to a group by name, so a group
 * with several ingredients is just several calls against the same group.
 */
public final class MachineRecipeBuilder {
    private final MachineRecipeType type;
    private final Map<String, List<MachineIngredient>> inputs = new LinkedHashMap<>();
    private final Map<String, List<MachineProduct>> outputs = new LinkedHashMap<>();
    /**
     * Starts at 0, so build() fails until time(...) is called with at least 1.
     */
    private int time;

    private MachineRecipeBuilder(MachineRecipeType type) {
        this.type = type;
    }

    public static MachineRecipeBuilder recipe(MachineRecipeType type) {
        return new MachineRecipeBuilder(type);
    }

    /**
     * Appends an ingredient to a group by name, creating the group in insertion order on first use.
     */
    public MachineRecipeBuilder input(String group, MachineIngredient ingredient) {
        // Using a group name again appends to it. Groups stay in first-use order.
        inputs.computeIfAbsent(group, key -> new ArrayList<>()).add(ingredient);
        return this;
    }

    /**
     * An item input: {@code count} items matching {@code items}.
     */
    public MachineRecipeBuilder inputItems(String group, Ingredient items, int count) {
        return input(group, new MachineIngredient.ItemPart(items, count));
    }

    /**
     * A fluid input over a set of fluids.
     */
    public MachineRecipeBuilder inputFluids(String group, HolderSet<Fluid> fluids, int millibuckets) {
        return input(group, new MachineIngredient.FluidPart(fluids, millibuckets));
    }

    /**
     * A fluid input of one exact fluid.
     */
    @SuppressWarnings("deprecation")
    public MachineRecipeBuilder inputFluid(String group, Fluid fluid, int millibuckets) {
        // The suppression covers builtInRegistryHolder. The set holds just this one fluid.
        return inputFluids(group, HolderSet.direct(fluid.builtInRegistryHolder()), millibuckets);
    }

    /**
     * An energy input of {@code energy}.
     */
    public MachineRecipeBuilder inputEnergy(String group, long energy) {
        return input(group, new MachineIngredient.EnergyPart(energy));
    }

    /**
     * Appends a product to an output group by name, creating the group in insertion order on first use.
     */
    public MachineRecipeBuilder output(String group, MachineProduct product) {
        outputs.computeIfAbsent(group, key -> new ArrayList<>()).add(product);
        return this;
    }

    /**
     * An item product with a chance of {@code 1}.
     */
    public MachineRecipeBuilder outputItem(String group, ItemStack stack) {
        // Chance 1 makes the product guaranteed, so matching reserves room for it.
        return outputItem(group, stack, 1.0f);
    }

    /**
     * An item product at {@code chance}.
     */
    public MachineRecipeBuilder outputItem(String group, ItemStack stack, float chance) {
        // The chance is not checked here. ItemProduct stores a copy, so changing the stack later
        // does not alter the recipe.
        return output(group, new MachineProduct.ItemProduct(stack, chance));
    }

    /**
     * A fluid product of one exact fluid.
     */
    public MachineRecipeBuilder outputFluid(String group, Fluid fluid, int millibuckets) {
        return outputFluid(group, fluid, millibuckets, 1.0f);
    }

    /**
     * A fluid product of one exact fluid at {@code chance}.
     */
    @SuppressWarnings("deprecation")
    public MachineRecipeBuilder outputFluid(String group, Fluid fluid, int millibuckets, float chance) {
        // The fluid carries no data components.
        return output(group, new MachineProduct.FluidProduct(
            new FluidAmount(fluid.builtInRegistryHolder(), DataComponentPatch.EMPTY, millibuckets),
            chance));
    }

    public MachineRecipeBuilder time(int ticks) {
        time = ticks;
        return this;
    }

    public MachineRecipe build() {
        // Matches the range 1..Integer.MAX_VALUE that the codec accepts for time.
        if (time < 1) {
            throw new IllegalStateException("A machine recipe needs a time of at least 1");
        }
        if (inputs.isEmpty()) {
            throw new IllegalStateException("A machine recipe needs an input");
        }
        // MachineRecipe copies both maps, so later calls on this builder do not change a recipe
        // already built.
        return new MachineRecipe(inputs, outputs, time);
    }

    /**
     * Builds the recipe and hands it to {@code output} under {@code id}.
     */
    public void save(RecipeOutput output, ResourceLocation id) {
        // No advancement is attached to the saved recipe.
        output.accept(id, new MachineRecipeEntry(type, build()), null);
    }
}
