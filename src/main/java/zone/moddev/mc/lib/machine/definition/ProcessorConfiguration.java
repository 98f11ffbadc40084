/*
 * Immutable per-machine settings of one processor, implemented either by a recipe type or by a
 * processor declaration, with a non-negative energy cost.
 */
package zone.moddev.mc.lib.machine.definition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One machine-local configuration of a reusable processor contract.
 *
 * @param energyPerTick energy required by the processor in every executing tick, zero for free processors.
 */
public record ProcessorConfiguration(
    String id,
    String name,
    MachineDefinition.RecipeType recipeType,
    ProcessorDeclaration declaration,
    Map<String, String> bindings,
    List<String> filterInputs,
    MachineDefinition.RecipeSelection selection,
    MachineDefinition.Sounds sounds,
    MachineDefinition.Events events,
    long energyPerTick
) {

    /**
     * Nine-argument form for processors that cost no energy; it passes 0 as energyPerTick.
     */
    public ProcessorConfiguration(
        String id,
        String name,
        MachineDefinition.RecipeType recipeType,
        ProcessorDeclaration declaration,
        Map<String, String> bindings,
        List<String> filterInputs,
        MachineDefinition.RecipeSelection selection,
        MachineDefinition.Sounds sounds,
        MachineDefinition.Events events
    ) {
        this(id, name, recipeType, declaration, bindings, filterInputs, selection, sounds, events, 0L);
    }

    public ProcessorConfiguration {
        // The equality test fails both when both implementations are null and when both are set,
        // so exactly one must be given; a null or blank id is rejected too.
        if (id == null || id.isBlank() || (recipeType == null) == (declaration == null)) {
            throw new IllegalArgumentException("A processor needs an ID and exactly one implementation");
        }
        if (energyPerTick < 0L) {
            throw new IllegalArgumentException("Negative processor energy cost");
        }
        // Copying into a LinkedHashMap keeps binding order and detaches the record from the
        // caller's map; a null bindings map, a null filterInputs list or a null element in it
        // throws NullPointerException.
        bindings = Collections.unmodifiableMap(new LinkedHashMap<>(bindings));
        filterInputs = List.copyOf(filterInputs);
    }
}
