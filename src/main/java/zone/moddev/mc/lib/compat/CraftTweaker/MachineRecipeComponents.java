package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.recipe.component.IRecipeComponent;
import com.google.gson.reflect.TypeToken;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * The components a machine recipe is written in: one part of the machine's shape in sequence
 * order, and the energy an energy input calls for.
 */
final class MachineRecipeComponents {
    /** The part kinds a layout is made of: the item input, the fluid input, the energy input, item output and fluid output. */
    enum Kind {
        /**
         * In recompose each kind reads the next value from its own component: ingredients, fluid
         * ingredients, energy, chanced items or fluids.
         */
        ITEMS,
        FLUID,
        ENERGY,
        ITEM_OUTPUT,
        FLUID_OUTPUT
    }

    /**
     * One entry of a machine recipe's layout. Inputs and outputs are flattened into one list
     * because the shape spans both; only the fields the kind carries are read (energy parts carry
     * a count of 1, their amount lives in the energy component). `chance` applies to outputs only
     * and is `1` for inputs.
     */
    record Part(Kind kind, String group, int count, boolean consumed, float chance) {
        /**
         * Recompose keys its input and output maps by group and switches on kind, so neither may
         * be null.
         */
        Part {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(group);
        }
    }

    /** The layout component, under `mmdlib:machine/layout`. */
    static final IRecipeComponent<Part> LAYOUT = IRecipeComponent.simple(
            ResourceLocation.fromNamespaceAndPath("mmdlib", "machine/layout"),
            new TypeToken<Part>() {},
            Objects::equals);

    /** The energy an energy input of a machine recipe calls for, under `mmdlib:machine/energy`. */
    static final IRecipeComponent<Long> ENERGY = IRecipeComponent.simple(
            ResourceLocation.fromNamespaceAndPath("mmdlib", "machine/energy"),
            new TypeToken<Long>() {},
            Objects::equals);

    private MachineRecipeComponents() {}
}
