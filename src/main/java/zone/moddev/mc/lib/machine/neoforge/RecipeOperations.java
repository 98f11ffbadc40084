/*
 * Turns vanilla smelting and crafting recipes, and machine recipes, into RecipeGraph operations
 * that consume one kind of item and yield one item, and rejects any recipe that does not reduce to
 * that shape. The smelting and crafting paths pass their checked source, item count and assembled
 * result to the private operation builder. That builder wraps them in a synthetic MachineRecipe
 * with an exact-components item input, an energy input and a guaranteed output. The machine path
 * instead checks an existing MachineRecipe and reuses it. Rejections come back as an empty
 * Optional, while an invalid Cost throws.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;

import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.recipe.MachineProduct;
import zone.moddev.mc.lib.machine.recipe.MachineRecipe;
import zone.moddev.mc.lib.machine.recipe.RecipeGraph;

/**
 * Тривиальные операции графа крафта — переплавка, верстак и настоящие машинные рецепты.
 */
public final class RecipeOperations {

    private RecipeOperations() {
    }

    /**
     * Цена операции: время {@code ticks} и энергия {@code energy}, обе не меньше единицы.
     */
    public record Cost(int ticks, long energy) {
        /**
         * Compact constructor: new Cost(0, 10) throws, and new Cost(1, 1) is the smallest allowed
         * cost.
         */
        public Cost {
            if (ticks < 1 || energy < 1) {
                throw new IllegalArgumentException("Invalid operation cost");
            }
        }
    }

    /**
     * Операция печи, если рецепт переплавляет ровно такой предмет, а не его вариацию с другими
     * предметными компонентами.
     */
    public static Optional<RecipeGraph.Operation> smelting(
            RecipeHolder<?> holder,
            ItemStack source,
            Level level,
            Cost cost
    ) {
        // Compares the exact class rather than using instanceof, so subclasses of SmeltingRecipe
        // with their own matching or result logic are skipped.
        if (source.isEmpty() || holder.value().getClass() != SmeltingRecipe.class) {
            return Optional.empty();
        }
        SmeltingRecipe recipe = (SmeltingRecipe) holder.value();
        SingleRecipeInput input = new SingleRecipeInput(source.copyWithCount(1));
        // Recipes that leave anything behind, such as a container, are rejected because the
        // resulting operation models no byproducts.
        if (!recipe.matches(input, level) || recipe.getRemainingItems(input).stream().anyMatch(stack -> !stack.isEmpty())) {
            return Optional.empty();
        }
        // One source item is consumed per operation.
        return operation(holder.id(), "smelt", source, 1, recipe.assemble(input, level.registryAccess()), cost);
    }

    /**
     * Операция верстака, если исходный стек подходит ко всем требуемым слотам рецепта.
     */
    public static Optional<RecipeGraph.Operation> crafting(
            RecipeHolder<?> holder,
            ItemStack source,
            Level level,
            Cost cost
    ) {
        // Only plain ShapedRecipe and ShapelessRecipe pass the exact class check; special recipes
        // and subclasses are excluded.
        if (source.isEmpty() || !(holder.value() instanceof CraftingRecipe recipe)
                || recipe.getClass() != ShapedRecipe.class && recipe.getClass() != ShapelessRecipe.class) {
            return Optional.empty();
        }
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        // Shapeless recipes have no grid, so their ingredients are laid into a 3 by 3 grid in list
        // order.
        int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        int height = recipe instanceof ShapedRecipe shaped ? shaped.getHeight() : 3;
        NonNullList<ItemStack> slots = NonNullList.withSize(width * height, ItemStack.EMPTY);
        int count = 0;
        // Puts one copy of the source at every non-empty ingredient position. A 2 by 2 shaped
        // recipe of four matching ingredients gives count 4. Any ingredient the source fails, or a
        // shapeless list longer than nine, aborts.
        for (int i = 0; i < ingredients.size(); i++) {
            Ingredient ingredient = ingredients.get(i);
            if (ingredient.isEmpty()) {
                continue;
            }
            if (i >= slots.size() || !ingredient.test(source)) {
                return Optional.empty();
            }
            slots.set(i, source.copyWithCount(1));
            count++;
        }
        CraftingInput input = CraftingInput.of(width, height, slots);
        // The recipe's own matches is still run on the built grid, and a recipe with no
        // ingredients (count 0) or one that leaves remainders is rejected.
        if (count == 0 || !recipe.matches(input, level)
                || recipe.getRemainingItems(input).stream().anyMatch(stack -> !stack.isEmpty())) {
            return Optional.empty();
        }
        return operation(
                holder.id(),
                "craft",
                source,
                count,
                recipe.assemble(input, level.registryAccess()),
                cost
        );
    }

    /**
     * Операция машинного рецепта: один потребляемый предметный вход, один гарантированный предметный
     * выход и, кроме них, только энергия.
     */
    public static Optional<RecipeGraph.Operation> machine(
            ResourceLocation id,
            ResourceLocation kind,
            MachineRecipe recipe,
            ItemStack source
    ) {
        // Requires exactly one output key, named output, holding one item product with chance 1
        // and a non-empty stack that fits in a single stack. The get on the next condition cannot
        // miss because getOrDefault already found one element there.
        if (source.isEmpty() || recipe.time() < 1 || recipe.outputs().size() != 1
                || recipe.outputs().getOrDefault("output", List.of()).size() != 1
                || !(recipe.outputs().get("output").getFirst() instanceof MachineProduct.ItemProduct product)
                || product.chance() != 1F
                || product.stack().isEmpty()
                || product.stack().getCount() > product.stack().getMaxStackSize()) {
            return Optional.empty();
        }
        List<MachineIngredient> input = recipe.inputs().getOrDefault("input", List.of());
        // The input key must hold one consumed item part whose count lies between 1 and the
        // source's max stack size and whose items accept the source.
        if (input.size() != 1 || !(input.getFirst() instanceof MachineIngredient.ItemPart item)
                || !item.consumed()
                || item.count() < 1
                || item.count() > source.getMaxStackSize()
                || !item.items().test(source)) {
            return Optional.empty();
        }
        // Every other input key may hold only energy parts, so a recipe that also needs a second
        // item or a fluid is rejected.
        for (Map.Entry<String, List<MachineIngredient>> entry : recipe.inputs().entrySet()) {
            if (!entry.getKey().equals("input")
                    && entry.getValue().stream().anyMatch(part -> !(part instanceof MachineIngredient.EnergyPart))) {
                return Optional.empty();
            }
        }
        // Unlike the vanilla paths, the given recipe and the caller's kind are kept as they are.
        return Optional.of(new RecipeGraph.Operation(id, kind, item.count(), product.stack(), recipe));
    }

    private static Optional<RecipeGraph.Operation> operation(
            ResourceLocation id,
            String kind,
            ItemStack source,
            int count,
            ItemStack output,
            Cost cost
    ) {
        // The output must fit in one stack and the consumed count in one source stack. For
        // example, a nine-ingredient shapeless recipe of an item that stacks to 4 is refused.
        if (output.isEmpty() || output.getCount() > output.getMaxStackSize() || count > source.getMaxStackSize()) {
            return Optional.empty();
        }
        // A strict data-component ingredient, so only items with the same components as the source
        // match. The test on the source itself guards that the built ingredient accepts what it
        // was built from.
        Ingredient ingredient = DataComponentIngredient.of(true, source);
        if (!ingredient.test(source)) {
            return Optional.empty();
        }
        // Uses the same input and output keys that machine() checks for, plus an energy key
        // holding the cost's energy.
        Map<String, List<MachineIngredient>> inputs = Map.of(
                "input", List.of(new MachineIngredient.ItemPart(ingredient, count)),
                "energy", List.of(new MachineIngredient.EnergyPart(cost.energy()))
        );
        Map<String, List<MachineProduct>> outputs = Map.of(
                "output", List.of(new MachineProduct.ItemProduct(output, 1F))
        );
        // The kind string goes under the mmdlib namespace, giving mmdlib:smelt or mmdlib:craft,
        // and the cost's ticks become the recipe time.
        return Optional.of(new RecipeGraph.Operation(
                id,
                ResourceLocation.fromNamespaceAndPath("mmdlib", kind),
                count,
                output,
                new MachineRecipe(inputs, outputs, cost.ticks())
        ));
    }
}
