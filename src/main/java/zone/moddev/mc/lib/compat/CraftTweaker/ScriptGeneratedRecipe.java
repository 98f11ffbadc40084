/*
 * Wraps a MachineRecipeBuilder for one machine recipe type. Each input, output and time method
 * adds to that builder and returns this, so script calls can be chained. add builds the recipe and
 * hands it to the MachineRecipeOutput under the id given at construction. The constructor is
 * package-private, so scripts receive instances from code in this package instead of creating
 * them.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.fluid.IFluidStack;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeBuilder;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;
import zone.moddev.mc.lib.machine.recipe.generation.MachineRecipeOutput;
import zone.moddev.mc.lib.machine.recipe.generation.ReloadTags;

/**
 * `mmdlib.GeneratedRecipe` stages one machine recipe under an id fixed by its
 * creator - the script supplies inputs, energy, outputs and time, and `add()`
 * hands the built recipe to the output.
 */
@ZenRegister(loaders = ScriptDefinitions.LOADER)
@Document("mods/MMDLib/machines/GeneratedRecipe")
@ZenCodeType.Name("mods.mmdlib.GeneratedRecipe")
public final class ScriptGeneratedRecipe {
    private final MachineRecipeBuilder builder;
    private final ReloadTags tags;
    private final ResourceLocation id;
    private final MachineRecipeOutput output;

    /**
     * The id and output are fixed here; scripts only supply the recipe contents.
     */
    ScriptGeneratedRecipe(
            MachineRecipeType type,
            ReloadTags tags,
            ResourceLocation id,
            MachineRecipeOutput output) {
        this.builder = MachineRecipeBuilder.recipe(type);
        this.tags = tags;
        this.id = id;
        this.output = output;
    }

    @ZenCodeType.Method
    public ScriptGeneratedRecipe inputItems(
            String group,
            IIngredient ingredient,
            @ZenCodeType.OptionalInt(1) int count,
            @ZenCodeType.OptionalBoolean(true) boolean consumed) {
        // If the script leaves them out, count defaults to 1 and consumed defaults to true.
        builder.input(group, new MachineIngredient.ItemPart(ingredient.asVanillaIngredient(), count, consumed));
        return this;
    }

    @ZenCodeType.Method
    public ScriptGeneratedRecipe inputTag(
            String group,
            String tag,
            @ZenCodeType.OptionalInt(1) int count,
            @ZenCodeType.OptionalBoolean(true) boolean consumed) {
        ResourceLocation location = ResourceLocation.parse(tag);
        // Checks the tag against the current reload's tags. A tag with no members throws
        // IllegalArgumentException before anything reaches the builder.
        if (tags.members(location).isEmpty())
            throw new IllegalArgumentException("Item tag " + tag + " has no items in this reload");
        builder.input(group, new MachineIngredient.ItemPart(tags.ingredient(location), count, consumed));
        return this;
    }

    @ZenCodeType.Method
    public ScriptGeneratedRecipe inputFluid(
            String group,
            IFluidStack fluid,
            @ZenCodeType.OptionalBoolean(true) boolean consumed) {
        // Matches exactly this one fluid through a direct holder set; the stack's long amount is
        // cast to int.
        builder.input(group, new MachineIngredient.FluidPart(
                HolderSet.<Fluid>direct(fluid.getFluid().builtInRegistryHolder()),
                (int) fluid.getAmount(),
                consumed));
        return this;
    }

    @ZenCodeType.Method
    public ScriptGeneratedRecipe inputEnergy(String group, long energy) {
        // Energy is keyed by group, the same way as the item and fluid inputs.
        builder.inputEnergy(group, energy);
        return this;
    }

    @ZenCodeType.Method
    public ScriptGeneratedRecipe outputItem(
            String group,
            IItemStack stack,
            @ZenCodeType.OptionalFloat(1f) float chance) {
        // Copies the stack, so later changes to the script's stack do not change the recipe
        // output; chance defaults to 1.
        builder.outputItem(group, stack.getInternal().copy(), chance);
        return this;
    }

    @ZenCodeType.Method
    public ScriptGeneratedRecipe outputFluid(
            String group,
            IFluidStack fluid,
            @ZenCodeType.OptionalFloat(1f) float chance) {
        // The amount is cast to int here, as in inputFluid.
        builder.outputFluid(group, fluid.getFluid(), (int) fluid.getAmount(), chance);
        return this;
    }

    @ZenCodeType.Method
    public ScriptGeneratedRecipe time(int ticks) {
        builder.time(ticks);
        return this;
    }

    @ZenCodeType.Method
    public void add() {
        // Builds from every call made so far and passes the recipe to the output under the fixed
        // id.
        this.output.accept(this.id, this.builder.build());
    }
}
