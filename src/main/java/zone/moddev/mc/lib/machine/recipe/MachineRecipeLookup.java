package zone.moddev.mc.lib.machine.recipe;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import zone.moddev.mc.lib.machine.inventory.MachineInventory;

/**
 * Resolves one type against one live inventory. It remembers the last recipe found, so later lookups
 * try that recipe first.
 */
public final class MachineRecipeLookup {

    /**
     * One candidate with its matcher decision, for status rendering.
     *
     * @param recipe the registered holder
     * @param result the matcher's decision
     */
    public record Attempt(RecipeHolder<MachineRecipeEntry> recipe, MatchResult result) {
    }

    private final MachineRecipeType type;
    @Nullable
    private ResourceLocation last;

    MachineRecipeLookup(MachineRecipeType type) {
        this.type = type;
    }

    /**
     * Finds a recipe matching this inventory, trying the previously found one first.
     *
     * @return the matching recipe, empty while nothing matches
     */
    public Optional<RecipeHolder<MachineRecipeEntry>> find(Level level, MachineInventory inventory) {
        // The last found id is passed as a hint, so the recipe manager checks that recipe first.
        var found = level.getRecipeManager().getRecipeFor(type, new MachineRecipeInput(inventory), level, last);
        // last changes only on a match. When nothing matches, the previous id is kept.
        found.ifPresent(recipe -> last = recipe.id());
        return found;
    }

    /**
     * The closest candidate's decision: completable recipes, then recipes blocked only by output room,
     * then recipes missing inputs while the inventory holds some of them. Only when every candidate is
     * unsuited (wrong kind or missing group) is the best of those returned instead.
     */
    public Optional<Attempt> explain(Level level, MachineInventory inventory) {
        // Runs the full matcher on every recipe of the type, not only the first match as find
        // does.
        var attempts = type.recipes(level.getRecipeManager()).stream()
            .map(recipe -> new Attempt(recipe, RecipeMatcher.check(recipe.value().recipe(), inventory)))
            .toList();
        var closest = attempts.stream()
            .filter(attempt -> isClose(attempt, inventory))
            .min(closestFirst());
        // When any candidate failed for a reason other than unsuited, the result is the close one
        // or empty. For example, recipes missing inputs the inventory holds none of give empty
        // rather than a fallback.
        if (closest.isPresent() || attempts.stream().anyMatch(attempt -> !isUnsuited(attempt))) {
            return closest;
        }
        // Reached only when every candidate is unsuited. Empty only when the type has no recipes.
        return attempts.stream().min(closestFirst());
    }

    private Comparator<Attempt> closestFirst() {
        // Ties on reason are broken in favour of the last found recipe (false sorts before true),
        // then by id, for a stable choice.
        return Comparator.comparingInt((Attempt attempt) -> rank(attempt.result().reason()))
            .thenComparing(attempt -> !attempt.recipe().id().equals(last))
            .thenComparing(attempt -> attempt.recipe().id());
    }

    private static boolean isClose(Attempt attempt, MachineInventory inventory) {
        return switch (attempt.result().reason()) {
            case OK, NO_ROOM -> true;
            // A recipe missing inputs counts as close only if the inventory already holds some of
            // its inputs.
            case MISSING_INPUT -> RecipeMatcher.holdsSomeInput(attempt.recipe().value().recipe(), inventory);
            case WRONG_KIND, NO_GROUP -> false;
        };
    }

    private static boolean isUnsuited(Attempt attempt) {
        var reason = attempt.result().reason();
        return reason == MatchResult.Reason.WRONG_KIND || reason == MatchResult.Reason.NO_GROUP;
    }

    private static int rank(MatchResult.Reason reason) {
        return switch (reason) {
            case OK -> 0;
            case NO_ROOM -> 1;
            case MISSING_INPUT -> 2;
            case WRONG_KIND, NO_GROUP -> 3;
        };
    }
}
