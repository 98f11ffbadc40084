/*
 * Converts machine recipes to and from the forms CraftTweaker works with. dumpToCommandString
 * renders a recipe as a script builder call chain. decompose flattens the grouped inputs and
 * outputs into one layout list of Part entries plus one value list per kind. recompose walks that
 * layout in order and takes the next value of the matching kind from one Cursor per list, so
 * layout order and list order must agree. The static fluid and fluidPart helpers translate fluid
 * inputs in opposite directions between the machine HolderSet form and CTFluidIngredient.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.fluid.CTFluidIngredient;
import com.blamejared.crafttweaker.api.fluid.IFluidStack;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker.api.recipe.component.BuiltinRecipeComponents;
import com.blamejared.crafttweaker.api.recipe.component.DecomposedRecipeBuilder;
import com.blamejared.crafttweaker.api.recipe.component.IDecomposedRecipe;
import com.blamejared.crafttweaker.api.recipe.component.IRecipeComponent;
import com.blamejared.crafttweaker.api.recipe.handler.IRecipeHandler;
import com.blamejared.crafttweaker.api.recipe.manager.base.IRecipeManager;
import com.blamejared.crafttweaker.api.tag.CraftTweakerTagRegistry;
import com.blamejared.crafttweaker.api.util.StringUtil;
import com.blamejared.crafttweaker.api.util.random.Percentaged;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluid;

import zone.moddev.mc.lib.machine.ingredient.FluidAmount;
import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.recipe.MachineProduct;
import zone.moddev.mc.lib.machine.recipe.MachineRecipe;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeEntry;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;

/**
 * Writes machine recipes back out as `new MachineRecipeBuilder(...)` calls.
 *
 * Decomposition is possible because every part of the shape survives into the decomposed form:
 * item inputs as item ingredients, fluid inputs as fluid ingredients, energy inputs as energy
 * components, item outputs as percentaged items and fluid outputs as fluid stacks. Anything that
 * shape cannot express fails loudly rather than silently dropping pieces of the recipe.
 */
final class MachineRecipeHandler implements IRecipeHandler<MachineRecipeEntry> {
    /**
     * Each part of each group becomes one builder call, and groups appear in the map's iteration
     * order. Consumed parts leave the flag out, so only non-consumed inputs print `, false`. For
     * example, an item part in group `main` with count 2 that is not consumed prints
     * `.inputItems("main", <ingredient>, 2, false)`.
     */
    @Override
    @SuppressWarnings({"StringBufferReplaceableByString", "OptionalGetWithoutIsPresent"})
    public String dumpToCommandString(final IRecipeManager<? super MachineRecipeEntry> manager,
            final RegistryAccess registryAccess,
            final RecipeHolder<MachineRecipeEntry> recipeHolder) {
        final MachineRecipeEntry entry = recipeHolder.value();
        final MachineRecipe recipe = entry.recipe();
        final StringBuilder out = new StringBuilder("new MachineRecipeBuilder(");
        out.append(StringUtil.quoteAndEscape(entry.type().id().toString()))
                .append(")");

        // Inputs are printed before outputs, and the time and the recipe id close the chain, which
        // matches the order decompose walks.
        recipe.inputs().forEach((group, parts) -> parts.forEach(part -> {
            final String quotedGroup = StringUtil.quoteAndEscape(group);
            switch (part) {
                case MachineIngredient.ItemPart items ->
                    out.append(".inputItems(")
                            .append(quotedGroup)
                            .append(", ")
                            .append(IIngredient.fromIngredient(items.items()).getCommandString())
                            .append(", ")
                            .append(items.count())
                            .append(items.consumed() ? "" : ", false")
                            .append(")");
                // Fluid inputs print no separate amount, because the amount travels inside the
                // ingredient built by fluid(), for example a tag with 500 millibuckets.
                case MachineIngredient.FluidPart fluids ->
                    out.append(".inputFluids(")
                            .append(quotedGroup)
                            .append(", ")
                            .append(fluid(fluids).getCommandString())
                            .append(fluids.consumed() ? "" : ", false")
                            .append(")");
                // Energy inputs print only their amount and carry no consumed flag.
                case MachineIngredient.EnergyPart energy ->
                    out.append(".inputEnergy(")
                            .append(quotedGroup)
                            .append(", ")
                            .append(energy.amount())
                            .append(")");
            }
        }));
        recipe.outputs().forEach((group, parts) -> parts.forEach(part -> {
            final String quotedGroup = StringUtil.quoteAndEscape(group);
            switch (part) {
                // The chance is printed as the raw float, for example 0.5, unlike decompose's
                // display form, which shows a whole percent.
                case MachineProduct.ItemProduct item ->
                    out.append(".outputItem(")
                            .append(quotedGroup)
                            .append(", ")
                            .append(IItemStack.of(item.stack()).getCommandString())
                            .append(", ")
                            .append(item.chance())
                            .append(")");
                // The fluid's amount and components go into the stack built by stack(), and the
                // chance follows it as a separate argument.
                case MachineProduct.FluidProduct fluid ->
                    out.append(".outputFluid(")
                            .append(quotedGroup)
                            .append(", ")
                            .append(stack(fluid.fluid()).getCommandString())
                            .append(", ")
                            .append(fluid.chance())
                            .append(")");
            }
        }));

        // Every dumped chain ends with `.time(...)` and `.build(id)`, and the recipe id is quoted
        // and escaped like the group names.
        return out.append(".time(")
                .append(recipe.time())
                .append(").build(")
                .append(StringUtil.quoteAndEscape(recipeHolder.id()))
                .append(");")
                .toString();
    }

    @Override
    public <U extends Recipe<?>> boolean doesConflict(final IRecipeManager<? super MachineRecipeEntry> manager,
            final MachineRecipeEntry recipe,
            final U uRecipe) {
        // Machine recipes never report a conflict.
        return false;
    }

    /**
     * Each part adds exactly one layout entry and one value to its kind's list. The nth ITEMS
     * entry therefore pairs with the nth item ingredient, and likewise for the other kinds, and
     * recompose relies on this pairing.
     */
    @Override
    public Optional<IDecomposedRecipe> decompose(final IRecipeManager<? super MachineRecipeEntry> manager,
            final RegistryAccess registryAccess,
            final MachineRecipeEntry recipe) {
        final MachineRecipe machineRecipe = recipe.recipe();
        final List<MachineRecipeComponents.Part> layout = new ArrayList<>();
        final List<IIngredient> items = new ArrayList<>();
        final List<CTFluidIngredient> fluids = new ArrayList<>();
        final List<Long> energy = new ArrayList<>();
        final List<Percentaged<IItemStack>> itemOutputs = new ArrayList<>();
        final List<IFluidStack> fluidOutputs = new ArrayList<>();

        // The layout records the group name on every part so that recompose can rebuild the same
        // groups in the same order.
        machineRecipe.inputs().forEach((group, parts) -> parts.forEach(part -> {
            switch (part) {
                case MachineIngredient.ItemPart itemInput -> {
                    layout.add(new MachineRecipeComponents.Part(
                            MachineRecipeComponents.Kind.ITEMS, group, itemInput.count(), itemInput.consumed(), 1F));
                    items.add(IIngredient.fromIngredient(itemInput.items()));
                }
                case MachineIngredient.FluidPart fluidInput -> {
                    // The layout count holds the millibuckets, which fluid() also folds into the
                    // ingredient, but recompose takes the amount from the ingredient.
                    layout.add(new MachineRecipeComponents.Part(
                            MachineRecipeComponents.Kind.FLUID, group, fluidInput.millibuckets(), fluidInput.consumed(), 1F));
                    fluids.add(fluid(fluidInput));
                }
                case MachineIngredient.EnergyPart energyInput -> {
                    // Energy parts record a count of 1 and consumed true, and their amount goes
                    // only into the energy list.
                    layout.add(new MachineRecipeComponents.Part(MachineRecipeComponents.Kind.ENERGY, group, 1, true, 1F));
                    energy.add(energyInput.amount());
                }
            }
        }));
        machineRecipe.outputs().forEach((group, parts) -> parts.forEach(part -> {
            switch (part) {
                case MachineProduct.ItemProduct item -> {
                    // The stack count is kept in the layout too, but recompose copies the stack
                    // from the percentaged value and does not read this count.
                    layout.add(new MachineRecipeComponents.Part(
                            MachineRecipeComponents.Kind.ITEM_OUTPUT, group, item.stack().getCount(), true, item.chance()));
                    final IItemStack stack = IItemStack.of(item.stack());
                    // The formatter shows the chance as a whole percent: a chance of 0.25 prints
                    // `<stack> % 25`.
                    itemOutputs.add(new Percentaged<>(stack, item.chance(),
                            s -> s.getCommandString() + " % " + Math.round(item.chance() * 100F)));
                }
                case MachineProduct.FluidProduct fluid -> {
                    // The plain fluid stack list has no place for a chance, so the fluid output
                    // chance lives only in this layout entry, and recompose reads it back from
                    // there.
                    layout.add(new MachineRecipeComponents.Part(
                            MachineRecipeComponents.Kind.FLUID_OUTPUT, group, fluid.fluid().amount(), true, fluid.chance()));
                    fluidOutputs.add(stack(fluid.fluid()));
                }
            }
        }));

        // Layout and time are always attached, while each value list is attached only when it is
        // non-empty. cursor() treats a missing component as an empty list, so both cases read back
        // the same way.
        final DecomposedRecipeBuilder decomposed = IDecomposedRecipe.builder()
                .with(MachineRecipeComponents.LAYOUT, layout)
                .with(BuiltinRecipeComponents.Processing.TIME, machineRecipe.time());
        if (!items.isEmpty()) decomposed.with(BuiltinRecipeComponents.Input.INGREDIENTS, items);
        if (!fluids.isEmpty()) decomposed.with(BuiltinRecipeComponents.Input.FLUID_INGREDIENTS, fluids);
        if (!energy.isEmpty()) decomposed.with(MachineRecipeComponents.ENERGY, energy);
        if (!itemOutputs.isEmpty()) decomposed.with(BuiltinRecipeComponents.Output.CHANCED_ITEMS, itemOutputs);
        if (!fluidOutputs.isEmpty()) decomposed.with(BuiltinRecipeComponents.Output.FLUIDS, fluidOutputs);
        return Optional.of(decomposed.build());
    }

    /**
     * Any manager whose recipe type is not a MachineRecipeType yields empty. A layout entry whose
     * kind has run out of values, or a list with values left over, throws IllegalArgumentException
     * instead of building a partial recipe.
     */
    @Override
    public Optional<MachineRecipeEntry> recompose(final IRecipeManager<? super MachineRecipeEntry> manager,
            final RegistryAccess registryAccess,
            final IDecomposedRecipe decomposed) {
        if (!(manager.getRecipeType() instanceof MachineRecipeType type)) return Optional.empty();
        final Cursor<IIngredient> items = cursor(decomposed, BuiltinRecipeComponents.Input.INGREDIENTS);
        final Cursor<CTFluidIngredient> fluids = cursor(decomposed, BuiltinRecipeComponents.Input.FLUID_INGREDIENTS);
        final Cursor<Long> energy = cursor(decomposed, MachineRecipeComponents.ENERGY);
        final Cursor<Percentaged<IItemStack>> itemOutputs = cursor(decomposed, BuiltinRecipeComponents.Output.CHANCED_ITEMS);
        final Cursor<IFluidStack> fluidOutputs = cursor(decomposed, BuiltinRecipeComponents.Output.FLUIDS);

        // Linked maps keep groups in the order the layout first names them, so group order
        // survives a decompose and recompose round trip.
        final LinkedHashMap<String, List<MachineIngredient>> inputs = new LinkedHashMap<>();
        final LinkedHashMap<String, List<MachineProduct>> outputs = new LinkedHashMap<>();

        for (final MachineRecipeComponents.Part part : decomposed.getOrThrow(MachineRecipeComponents.LAYOUT)) {
            switch (part.kind()) {
                case ITEMS ->
                    add(
                            inputs,
                            part.group(),
                            new MachineIngredient.ItemPart(
                                    items.next().asVanillaIngredient(), part.count(), part.consumed()));
                // The fluid amount comes from the ingredient through fluidPart, not from the
                // layout count.
                case FLUID -> add(inputs, part.group(), fluidPart(fluids.next(), part.consumed(), registryAccess));
                case ENERGY -> add(inputs, part.group(), new MachineIngredient.EnergyPart(energy.next()));
                case ITEM_OUTPUT -> {
                    // The stack is copied out of the script stack, and the chance is the
                    // percentaged value's percentage narrowed to float. The layout's own chance
                    // for this part is not read.
                    final Percentaged<IItemStack> item = itemOutputs.next();
                    add(
                            outputs,
                            part.group(),
                            new MachineProduct.ItemProduct(
                                    item.getData().getInternal().copy(), (float) item.getPercentage()));
                }
                case FLUID_OUTPUT -> {
                    // The script stack's long amount is narrowed to int by the cast below, and the
                    // chance comes from the layout part.
                    final IFluidStack fluid = fluidOutputs.next();
                    add(
                            outputs,
                            part.group(),
                            new MachineProduct.FluidProduct(
                                    new FluidAmount(
                                            fluid.getFluid().builtInRegistryHolder(),
                                            fluid.getComponentsPatch(),
                                            (int) fluid.getAmount()),
                                    part.chance()));
                }
            }
        }
        // This runs after the whole layout is consumed. A cursor with values left, such as two
        // item ingredients for one ITEMS entry, makes it throw.
        for (final Cursor<?> rest : List.of(items, fluids, energy, itemOutputs, fluidOutputs)) rest.requireDone();

        // Time is the single processing time value that decompose attached.
        final MachineRecipe machineRecipe = new MachineRecipe(
                inputs, outputs, decomposed.getOrThrowSingle(BuiltinRecipeComponents.Processing.TIME));
        return Optional.of(new MachineRecipeEntry(type, machineRecipe));
    }

    /** A machine fluid input as a script fluid ingredient: one fluid tag, or a compound of the concrete fluids. */
    static CTFluidIngredient fluid(final MachineIngredient.FluidPart part) {
        // A HolderSet backed by a tag has a key, and then the whole input becomes one tag
        // ingredient carrying the part's millibuckets.
        final Optional<TagKey<Fluid>> tag = part.fluids().unwrapKey();
        if (tag.isPresent()) {
            return new CTFluidIngredient.FluidTagWithAmountIngredient(CraftTweakerTagRegistry.INSTANCE
                    .knownTagManager(Registries.FLUID)
                    .tag(tag.get().location())
                    .withAmount(part.millibuckets()));
        }
        // Otherwise each concrete fluid becomes a stack of the same amount, and the stacks fold
        // into one compound: water and lava at 1000 mB give a compound of two 1000 mB stacks. An
        // empty direct set has nothing to reduce and throws.
        return part.fluids().stream()
                .map(holder -> (CTFluidIngredient)
                        new CTFluidIngredient.FluidStackIngredient(IFluidStack.of(holder.value(), part.millibuckets())))
                .reduce(CTFluidIngredient::asCompound)
                .orElseThrow(() -> new IllegalArgumentException("A fluid input matches no fluid"));
    }

    /**
     * A script fluid ingredient as a shape part. A compound that mixes in a tag, or a list of
     * stacks with distinct amounts, has no single form to state and is refused. `consumed` says
     * whether the machine drains the part.
     */
    static MachineIngredient.FluidPart fluidPart(
            final CTFluidIngredient ingredient, final boolean consumed, final RegistryAccess registries) {
        // mapTo dispatches on the ingredient's shape. A single stack yields one concrete fluid
        // with its amount, a tag with an amount yields the set looked up from the registry, and a
        // compound merges its children's choices.
        final FluidChoice choice = ingredient.mapTo(
                stack ->
                        new FluidChoice(List.of(stack.getFluid().builtInRegistryHolder()), null, (int)
                                stack.getAmount()),
                (key, amount) ->
                        new FluidChoice(List.of(), registries.lookupOrThrow(Registries.FLUID).getOrThrow(key), amount),
                choices -> {
                    final List<FluidChoice> all = choices.toList();
                    // A tag among a compound's children is refused, because a machine input set is
                    // either one tag or direct fluids.
                    if (all.stream().anyMatch(c -> c.tag() != null)) {
                        throw new IllegalArgumentException(
                                "A machine fluid input is one tag or a list of fluids, not both: " + ingredient.getCommandString());
                    }
                    // Every child must share one amount: stacks of 1000 and 500 mB give two
                    // distinct amounts and throw, while two 1000 mB stacks pass.
                    if (all.stream().map(FluidChoice::amount).distinct().count() > 1) {
                        throw new IllegalArgumentException(
                                "A machine fluid input has one amount for every fluid: "
                                        + ingredient.getCommandString());
                    }
                    // An empty compound gives no fluids and amount 0, which becomes an empty
                    // direct set below.
                    return new FluidChoice(
                            all.stream().flatMap(c -> c.fluids().stream()).collect(Collectors.toList()), null,
                            all.isEmpty() ? 0 : all.getFirst().amount());
                });
        // A tag choice keeps the registry's named set, so it unwraps to a tag key again in
        // fluid(). Otherwise the concrete fluids become a direct set.
        final HolderSet<Fluid> set = choice.tag() != null ? choice.tag() : HolderSet.direct(choice.fluids());
        return new MachineIngredient.FluidPart(set, choice.amount(), consumed);
    }

    /**
     * The amount and component patch are carried over, so dumped and decomposed fluid outputs keep
     * their data.
     */
    private static IFluidStack stack(final FluidAmount fluid) {
        return IFluidStack.of(fluid.fluid().value(), fluid.amount(), fluid.components());
    }

    /**
     * The group's list is created on first use, so the parts of a group stay in the order they are
     * added.
     */
    private static <T> void add(final Map<String, List<T>> groups, final String group, final T part) {
        groups.computeIfAbsent(group, key -> new ArrayList<>()).add(part);
    }

    /**
     * A component absent from the decomposed recipe gives an empty cursor, which passes as long as
     * the layout never names that kind. The component's command string names the list in error
     * messages.
     */
    private static <C> Cursor<C> cursor(final IDecomposedRecipe decomposed, final IRecipeComponent<C> component) {
        final List<C> values = decomposed.get(component);
        return new Cursor<>(component.getCommandString(), values == null ? List.of() : values);
    }

    /** Walks one component's values in layout order and insists the layout uses them all. */
    private static final class Cursor<C> {
        private final String name;
        private final List<C> values;
        /**
         * Index of the next value to hand out; it equals the list size once every value has been
         * used.
         */
        private int next;

        Cursor(final String name, final List<C> values) {
            this.name = name;
            this.values = values;
        }

        /**
         * Throws when the layout names more parts of this kind than the list holds, for example a
         * third ITEMS entry with only two ingredients.
         */
        C next() {
            if (this.next >= this.values.size()) {
                throw new IllegalArgumentException("Too few " + this.name + " for the machine recipe's layout");
            }
            return this.values.get(this.next++);
        }

        /**
         * Throws when values remain unused. With an empty list and no matching layout entries both
         * counts are 0, so it passes.
         */
        void requireDone() {
            if (this.next != this.values.size()) {
                throw new IllegalArgumentException("Too many " + this.name + " for the machine recipe's layout");
            }
        }
    }
}
