/*
 * Answers whether an item or fluid stack can serve as an input for any recipe reached by a list of
 * recipe-type and input-group links. For each recipe type it caches the recipes whose every input
 * and output group exists in the machine's inventory with a matching kind. For each link it caches
 * the union of accepted items, complex ingredients and fluids. Both caches are dropped whenever
 * the level's recipe manager or its recipe collection is a different object than before. With no
 * level available, nothing is accepted.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.inventory.EnergyGroup;
import zone.moddev.mc.lib.machine.inventory.FluidGroup;
import zone.moddev.mc.lib.machine.inventory.ItemGroup;
import zone.moddev.mc.lib.machine.inventory.MachineInventory;
import zone.moddev.mc.lib.machine.inventory.SlotGroup;
import zone.moddev.mc.lib.machine.recipe.MachineProduct;
import zone.moddev.mc.lib.machine.recipe.MachineRecipe;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;

/** Caches the union of a machine's compatible recipe inputs per recipe type and input group. */
public final class RecipeInputFilters {

    public record Link(MachineRecipeType type, String group) {}

    private final Supplier<Level> level;
    private final MachineInventory inventory;
    /**
     * These two references are kept only so `refresh` can detect a reload by comparing object
     * identity.
     */
    private RecipeManager manager;
    private Collection<RecipeHolder<?>> snapshot;
    private final Map<MachineRecipeType, List<MachineRecipe>> recipes = new HashMap<>();
    private final Map<Link, Accepted> accepted = new HashMap<>();

    /**
     * Items from simple ingredients go into a set for direct lookup. Ingredients that are not
     * simple are kept whole and tested against each stack.
     */
    private record Accepted(Set<Item> items, List<Ingredient> custom, Set<Fluid> fluids) {
        boolean accepts(ItemStack stack) {
            return items.contains(stack.getItem()) || custom.stream().anyMatch(ingredient -> ingredient.test(stack));
        }
    }

    public RecipeInputFilters(Supplier<Level> level, MachineInventory inventory) {
        this.level = level;
        this.inventory = inventory;
    }

    public boolean acceptsItem(List<Link> links, ItemStack stack) {
        if (!refresh()) return false;
        // A link's acceptance set is built on first use, and a stack passes if any one link
        // accepts it.
        for (Link link : links) if (accepted.computeIfAbsent(link, this::index).accepts(stack)) return true;
        return false;
    }

    public boolean acceptsFluid(List<Link> links, FluidStack stack) {
        if (!refresh()) return false;
        // Only the fluid type is compared, so amount and any other stack data do not matter.
        for (Link link : links) if (accepted.computeIfAbsent(link, this::index).fluids().contains(stack.getFluid())) return true;
        return false;
    }

    private boolean refresh() {
        Level current = level.get();
        if (current == null) return false;
        RecipeManager currentManager = current.getRecipeManager();
        Collection<RecipeHolder<?>> currentSnapshot = currentManager.getRecipes();
        // Reference comparison: a new manager, or a new recipe collection from the same manager,
        // clears both caches.
        if (manager != currentManager || snapshot != currentSnapshot) {
            manager = currentManager;
            snapshot = currentSnapshot;
            recipes.clear();
            accepted.clear();
        }
        return true;
    }

    private Accepted index(Link link) {
        Set<Item> items = new HashSet<>();
        List<Ingredient> custom = new ArrayList<>();
        Set<Fluid> fluids = new HashSet<>();
        // Compatible recipes are gathered once per type and shared by every group of that type.
        List<MachineRecipe> matching = recipes
                .computeIfAbsent(link.type(), type -> type.recipes(manager).stream()
                        .map(holder -> holder.value().recipe())
                        .filter(this::compatible)
                        .toList());
        for (MachineRecipe recipe : matching) {
            // A recipe without this input group adds nothing.
            for (var part : recipe.inputs().getOrDefault(link.group(), List.of())) {
                if (part instanceof MachineIngredient.ItemPart item) {
                    var ingredient = item.items();
                    // A simple ingredient is flattened into its listed items. Any other ingredient
                    // is kept as-is, because its matching items cannot be listed.
                    if (ingredient.isSimple())
                        for (ItemStack stack : ingredient.getItems()) items.add(stack.getItem());
                    else custom.add(ingredient);
                } else if (part instanceof MachineIngredient.FluidPart fluid) {
                    fluid.fluids().forEach(holder -> fluids.add(holder.value()));
                }
            }
        }
        // The caches hold immutable copies of the sets built here.
        return new Accepted(Set.copyOf(items), List.copyOf(custom), Set.copyOf(fluids));
    }

    /**
     * Every input and output group named by the recipe must exist in the inventory with a matching
     * kind. A fluid input aimed at an item group, for example, excludes the recipe. Outputs may
     * only be item or fluid products, so any other product kind also excludes it.
     */
    private boolean compatible(MachineRecipe recipe) {
        for (var entry : recipe.inputs().entrySet()) {
            SlotGroup group = inventory.group(entry.getKey()).orElse(null);
            if (group == null) return false;
            for (var part : entry.getValue())
                if (!(part instanceof MachineIngredient.ItemPart && group instanceof ItemGroup)
                        && !(part instanceof MachineIngredient.FluidPart && group instanceof FluidGroup)
                        && !(part instanceof MachineIngredient.EnergyPart && group instanceof EnergyGroup))
                    return false;
        }
        for (var entry : recipe.outputs().entrySet()) {
            SlotGroup group = inventory.group(entry.getKey()).orElse(null);
            if (group == null) return false;
            for (var part : entry.getValue())
                if (!(part instanceof MachineProduct.ItemProduct && group instanceof ItemGroup)
                        && !(part instanceof MachineProduct.FluidProduct && group instanceof FluidGroup))
                    return false;
        }
        return true;
    }
}
