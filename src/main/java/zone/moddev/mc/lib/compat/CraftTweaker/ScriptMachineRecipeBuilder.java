/*
 * Assembles one machine recipe from script calls. The constructor resolves the machine recipe type
 * by id and opens a MachineRecipeBuilder for it. Each chained method converts a CraftTweaker item,
 * fluid or energy value into a builder part filed under a named group, and returns this so calls
 * can be chained. build then validates the recipe's groups against the type, wraps the recipe in a
 * MachineRecipeEntry, and submits it to CraftTweaker as an add-recipe action under the given name.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.action.recipe.ActionAddRecipe;
import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.bracket.custom.RecipeTypeBracketHandler;
import com.blamejared.crafttweaker.api.fluid.CTFluidIngredient;
import com.blamejared.crafttweaker.api.fluid.IFluidStack;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker.api.recipe.manager.base.IRecipeManager;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.neoforge.GeneratedMachineRecipes;
import zone.moddev.mc.lib.machine.neoforge.MachineContent;
import zone.moddev.mc.lib.machine.recipe.MachineRecipe;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeBuilder;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeEntry;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;

@ZenRegister
@Document("mods/MMDLib/machines/MachineRecipeBuilder")
@ZenCodeType.Name("mods.mmdlib.MachineRecipeBuilder")
public final class ScriptMachineRecipeBuilder {

    private final MachineRecipeType type;
    private final MachineRecipeBuilder builder;

    @ZenCodeType.Constructor
    public ScriptMachineRecipeBuilder(String recipeType) {
        // ResourceLocation.parse throws on a malformed type id before any builder exists.
        this.type = MachineContent.recipeType(ResourceLocation.parse(recipeType));
        this.builder = MachineRecipeBuilder.recipe(type);
    }

    @ZenCodeType.Method
    public ScriptMachineRecipeBuilder inputItems(String group, IIngredient ingredient,
                                                 @ZenCodeType.OptionalInt(1) int count,
                                                 @ZenCodeType.OptionalBoolean(true) boolean consumed) {
        // When the script omits them, count defaults to 1 and consumed to true; the ingredient is
        // converted to its vanilla form first.
        builder.input(group, new MachineIngredient.ItemPart(ingredient.asVanillaIngredient(), count, consumed));
        return this;
    }

    @ZenCodeType.Method
    public ScriptMachineRecipeBuilder inputFluid(String group, IFluidStack fluid,
                                                 @ZenCodeType.OptionalBoolean(true) boolean consumed) {
        // Only the stack's fluid and amount are used, and the fluid is wrapped in a direct holder
        // set holding just that one fluid.
        builder.input(group, new MachineIngredient.FluidPart(HolderSet.direct(fluid.getFluid().builtInRegistryHolder()),
                amount(fluid), consumed));
        return this;
    }

    @ZenCodeType.Method
    public ScriptMachineRecipeBuilder inputFluids(String group, CTFluidIngredient fluids,
                                                  @ZenCodeType.OptionalBoolean(true) boolean consumed) {
        // Unlike inputFluid, a fluid ingredient is converted by MachineRecipeHandler, which is
        // given CraftTweaker's registry access for the conversion.
        builder.input(group, MachineRecipeHandler.fluidPart(fluids, consumed, CraftTweakerAPI
                .getAccessibleElementsProvider().registryAccess()));
        return this;
    }

    @ZenCodeType.Method
    public ScriptMachineRecipeBuilder inputEnergy(String group, long energy) {
        builder.inputEnergy(group, energy);
        return this;
    }

    @ZenCodeType.Method
    public ScriptMachineRecipeBuilder outputItem(String group, IItemStack stack,
                                                 @ZenCodeType.OptionalFloat(1.0F) float chance) {
        // The internal stack is copied, so the recipe output and the script's stack share no
        // state.
        builder.outputItem(group, stack.getInternal().copy(), chance);
        return this;
    }

    @ZenCodeType.Method
    public ScriptMachineRecipeBuilder outputFluid(String group, IFluidStack fluid,
                                                  @ZenCodeType.OptionalFloat(1.0F) float chance) {
        // The chance defaults to 1.0 when omitted; the amount goes through the same range check as
        // fluid inputs.
        builder.outputFluid(group, fluid.getFluid(), amount(fluid), chance);
        return this;
    }

    @ZenCodeType.Method
    public ScriptMachineRecipeBuilder time(int ticks) {
        builder.time(ticks);
        return this;
    }

    @ZenCodeType.Method
    public void build(String name) {
        // The recipe manager comes from CraftTweaker's recipe type bracket handler for this
        // machine type, and it also turns the script name into the recipe id further down.
        IRecipeManager<Recipe<?>> manager = RecipeTypeBracketHandler.getOrDefault(type);
        MachineRecipe recipe = builder.build();
        // A group error is rethrown with the recipe name in front, for example "Machine recipe
        // foo: <message>", and the original is kept as the cause.
        try {
            GeneratedMachineRecipes.validateGroups(type, recipe);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Machine recipe " + name + ": " + error.getMessage(), error);
        }
        Recipe<?> entry = new MachineRecipeEntry(type, recipe);
        // The recipe is added through CraftTweakerAPI.apply as an ActionAddRecipe rather than
        // inserted into the manager directly.
        CraftTweakerAPI.apply(new ActionAddRecipe(manager,
                manager.createHolder(manager.fixRecipeId(name), entry)));
    }

    /**
     * Narrows a fluid amount from long to int. Examples: 1000 returns 1000, while 0 or 2147483648
     * throw. The cast is only reached after the range check, so it cannot wrap.
     */
    private static int amount(IFluidStack fluid) {
        long amount = fluid.getAmount();
        if (amount < 1 || amount > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("A fluid amount must be 1 to " + Integer.MAX_VALUE
                    + " millibuckets, got " + amount);
        }
        return (int) amount;
    }
}
