/*
 * Rewrites finished machine recipes; the one transform folds every energy input into a single
 * fluid input while keeping the other inputs, outputs and time.
 */
package zone.moddev.mc.lib.machine.recipe.generation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.material.Fluid;

import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.recipe.MachineRecipe;

public final class RecipeTransforms {
    private RecipeTransforms() {}

    /** Replaces all energy inputs with one fluid input, rounding the converted amount up. */
    public static MachineRecipe energyToFluid(MachineRecipe recipe, String group, HolderSet<Fluid> fluids,
                                              long energyPerMillibucket) {
        // Fails before any recipe input is read.
        if (group == null || group.isBlank() || fluids.size() == 0 || energyPerMillibucket < 1)
            throw new IllegalArgumentException("A fluid group, nonempty fluid set and positive conversion rate are required");
        var inputs = new LinkedHashMap<String,List<MachineIngredient>>(); long energy = 0;
        for (Map.Entry<String,List<MachineIngredient>> entry : recipe.inputs().entrySet()) { List<MachineIngredient> preserved = new ArrayList<>();
            // Energy amounts from every group are summed; addExact throws ArithmeticException on
            // overflow instead of wrapping.
            for (MachineIngredient input : entry.getValue()) if (input instanceof MachineIngredient.EnergyPart e) { if (e.amount() < 1) throw new IllegalArgumentException("Energy must be positive"); energy = Math.addExact(energy,e.amount()); } else preserved.add(input);
            // A group that held only energy disappears rather than staying as an empty list.
            if (!preserved.isEmpty()) inputs.put(entry.getKey(), preserved); }
        // A recipe without energy inputs is returned as the same object.
        if (energy == 0) return recipe;
        // Ceiling division: 2500 energy at 1000 per millibucket gives 2 + 1 = 3 mB.
        long millibuckets = energy / energyPerMillibucket + (energy % energyPerMillibucket == 0 ? 0 : 1);
        if (millibuckets > Integer.MAX_VALUE) throw new IllegalArgumentException("Converted fluid amount exceeds tank range");
        // An existing group with this name gets the fluid appended. Otherwise the group is added
        // after the other groups.
        inputs.computeIfAbsent(group, ignored -> new ArrayList<>()).add(new MachineIngredient.FluidPart(fluids,(int)millibuckets));
        return new MachineRecipe(inputs, recipe.outputs(), recipe.time());
    }
}
