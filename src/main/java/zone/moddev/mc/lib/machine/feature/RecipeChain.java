/*
 * Runs a linear pipeline of machine recipes: stage 0 makes its item from nothing, and each later
 * stage consumes the single output slot of the stage before it, so that slot acts as a buffer
 * between neighbours. Demand flows backwards. needed() turns each stage's target, plus the
 * shortfall of the stage after it, into a per-stage flag, and tick starts only idle stages that
 * carry the flag. Each stage owns one RecipeCycle, kept index-aligned with steps, targets,
 * bufferLimits and results. The paused, held and draining flags gate ticking, starting and
 * pendingTake, and state() and restore() round-trip targets, limits and cycles through the codecs.
 */
package zone.moddev.mc.lib.machine.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntPredicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.inventory.ItemGroup;
import zone.moddev.mc.lib.machine.inventory.MachineInventory;
import zone.moddev.mc.lib.machine.recipe.MachineProduct;
import zone.moddev.mc.lib.machine.recipe.MachineRecipe;

/**
 * Chains recipe stages where each stage's output group is the next stage's
 * input group; a stage only starts when the stages after it need its product.
 */
public final class RecipeChain {
    /**
     * Upper bound on chain length, enforced by the constructor and by the saved-state codec, which
     * also caps first at 63.
     */
    public static final int MAX_STAGES = 64;

    /**
     * A validated stage: its recipe id, the recipe, and the inventory that recipe runs against.
     */
    public record Step(
            ResourceLocation id,
            MachineRecipe recipe,
            MachineInventory inventory
    ) {
        /**
         * Accepts only a recipe with positive time whose sole output group is "output", holding
         * one item product at chance 1 with a non-empty stack no larger than its max stack size.
         * The inventory's "output" group must be a one-slot ItemGroup.
         */
        public Step {
            Objects.requireNonNull(id);
            Objects.requireNonNull(recipe);
            Objects.requireNonNull(inventory);
            var outputs = recipe.outputs().get("output");
            if (recipe.time() < 1 || recipe.outputs().size() != 1 || outputs == null
                    || outputs.size() != 1 || !(outputs.getFirst() instanceof MachineProduct.ItemProduct item)
                    || item.chance() != 1 || item.stack().isEmpty()
                    || item.stack().getCount() > item.stack().getMaxStackSize()
                    || !(inventory.group("output").orElse(null) instanceof ItemGroup output)
                    || output.size() != 1)
                throw new IllegalArgumentException(
                        "Chain steps require one deterministic item output slot"
                );
            // A recipe with no "input" group is treated as having an empty one, which is the shape
            // a root stage needs.
            var input = recipe.inputs().getOrDefault("input", List.of());
            if (!input.isEmpty() && (input.size() != 1 || !(input.getFirst() instanceof MachineIngredient.ItemPart)))
                throw new IllegalArgumentException("The input group is for stage items only");
            // Item ingredients may appear only as the lone entry of "input", and they must be
            // consumed with a positive amount, so inputCount matches what leaves the previous
            // buffer.
            for (var entry : recipe.inputs().entrySet())
                for (var required : entry.getValue())
                    if (required instanceof MachineIngredient.ItemPart
                            && (!entry.getKey().equals("input") || entry.getValue().size() != 1
                            || !required.consumed() || required.amount() < 1))
                        throw new IllegalArgumentException(
                                "Chain steps consume one item ingredient group"
                        );
        }

        /**
         * The cast holds because the constructor accepted only a single item product in "output".
         */
        public ItemStack product() {
            return ((MachineProduct.ItemProduct) recipe.outputs().get("output").getFirst()).stack();
        }

        public ItemGroup output() {
            return (ItemGroup) inventory.group("output").orElseThrow();
        }

        /**
         * Sums the counts of item parts in "input", which gives zero for a root stage; after
         * validation there is at most one such part.
         */
        public int inputCount() {
            return recipe.inputs().getOrDefault("input", List.of()).stream()
                    .filter(MachineIngredient.ItemPart.class::isInstance)
                    .map(MachineIngredient.ItemPart.class::cast)
                    .mapToInt(MachineIngredient.ItemPart::count)
                    .sum();
        }
    }

    public record StageState(
            ResourceLocation recipe,
            int target,
            int bufferLimit,
            RecipeCycle.State cycle
    ) {
        /**
         * An absent buffer_limit decodes as Integer.MAX_VALUE, which restore later clamps to the
         * product's max stack size.
         */
        public static final Codec<StageState> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.fieldOf("recipe").forGetter(StageState::recipe),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("target").forGetter(StageState::target),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("buffer_limit", Integer.MAX_VALUE)
                        .forGetter(StageState::bufferLimit),
                RecipeCycle.State.CODEC.fieldOf("cycle").forGetter(StageState::cycle)
        ).apply(i, StageState::new));
    }

    public record State(
            List<StageState> stages,
            boolean paused,
            boolean draining,
            int first
    ) {
        /**
         * Lists outside 1 to 64 stages fail to decode; first is checked against the real chain
         * length only in restore.
         */
        public static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                StageState.CODEC.listOf(1, MAX_STAGES).fieldOf("stages")
                        .forGetter(State::stages),
                Codec.BOOL.optionalFieldOf("paused", false)
                        .forGetter(State::paused),
                Codec.BOOL.optionalFieldOf("draining", false)
                        .forGetter(State::draining),
                Codec.intRange(0, MAX_STAGES - 1).optionalFieldOf("first", 0)
                        .forGetter(State::first)
        ).apply(i, State::new));

        /**
         * Copied so that later changes to the caller's list do not alter the snapshot.
         */
        public State {
            stages = List.copyOf(stages);
        }
    }

    private final List<Step> steps;
    private final List<RecipeCycle> cycles;
    /**
     * Targets default to zero, so a stage is needed only when a later stage asks for its product;
     * bufferLimits default to each product's max stack size.
     */
    private final int[] targets, bufferLimits;
    /**
     * Last result per stage, as reported by result(int); every entry starts IDLE.
     */
    private final RecipeCycle.Result[] results;
    /**
     * paused and draining are saved in State, but held is not, so a hold never comes back through
     * restore.
     */
    private boolean paused, held, draining;
    /**
     * Index of the stage that tick advances first; it rotates while cycles run.
     */
    private int first;

    public RecipeChain(List<Step> steps) {
        if (steps.isEmpty() || steps.size() > MAX_STAGES)
            throw new IllegalArgumentException("Invalid chain length");
        this.steps = List.copyOf(steps);
        // An identity set, because two stages sharing one ItemGroup object would both write the
        // same buffer.
        var outputs = Collections.<ItemGroup>newSetFromMap(new IdentityHashMap<>());
        for (var i = 0; i < steps.size(); i++) {
            var step = steps.get(i);
            if (!outputs.add(step.output()))
                throw new IllegalArgumentException("Aliased stage outputs");
            if (i == 0 && step.inputCount() != 0)
                throw new IllegalArgumentException("Root must generate its item");
            // Each later stage must use the exact object of the previous stage's output as its
            // "input" group. Its batch must be positive and no larger than one stack of the
            // previous product, and its ingredient must accept that product.
            if (i > 0) {
                var worst = steps.get(i - 1);
                if (step.inputCount() == 0 || step.inputCount() > worst.product().getMaxStackSize()
                        || step.inventory().group("input").orElse(null) != worst.output()
                        || !((MachineIngredient.ItemPart) step.recipe()
                        .inputs()
                        .get("input")
                        .getFirst()).items().test(worst.product()))
                    throw new IllegalArgumentException("Each input must be the preceding output group");
            }
        }
        // One cycle per step, each bound to that step's inventory.
        cycles = steps.stream()
                .<RecipeCycle>map(s -> new RecipeCycle(s.inventory()))
                .toList();
        targets = new int[steps.size()];
        bufferLimits = steps.stream()
                .mapToInt(s -> s.product().getMaxStackSize())
                .toArray();
        results = new RecipeCycle.Result[steps.size()];
        Arrays.fill(results, RecipeCycle.Result.IDLE);
    }

    public int size() {
        return steps.size();
    }

    public Step step(int index) {
        return steps.get(index);
    }

    public RecipeCycle.State cycle(int index) {
        return cycles.get(index).state();
    }

    public RecipeCycle.Result result(int index) {
        return results[index];
    }

    public int target(int index) {
        return targets[index];
    }

    public void target(int index, int amount) {
        // Capped at one stack because the stage's single output slot cannot hold more.
        if (amount < 0 || amount > steps.get(index).product().getMaxStackSize())
            throw new IllegalArgumentException("Target outside one normal stack");
        targets[index] = amount;
    }

    public void bufferLimit(int index, int amount) {
        // The floor is the next stage's batch size, so the buffer can collect a whole batch; the
        // last stage has no consumer and uses 1. Example: a next inputCount of 4 with a max stack
        // of 64 accepts 4 to 64.
        var minimum = index + 1 < size() ? steps.get(index + 1).inputCount() : 1;
        if (amount < minimum || amount > steps.get(index).product().getMaxStackSize())
            throw new IllegalArgumentException("Buffer limit must fit the next input batch and one normal stack");
        bufferLimits[index] = amount;
    }

    public boolean paused() {
        return paused;
    }

    public void paused(boolean value) {
        paused = value;
    }

    public void held(boolean value) {
        // Blocks tick and pendingTake in the same way paused does, but is kept apart from the
        // saved flag.
        held = value;
    }

    public void drain() {
        // Stops only new starts in tick and takes in pendingTake; running cycles keep advancing
        // until drained() reports true.
        draining = true;
    }

    public boolean draining() {
        return draining;
    }

    public void cancelDrain() {
        draining = false;
    }

    public boolean drained() {
        return draining && cycles.stream().noneMatch(RecipeCycle::active);
    }

    public boolean tick(RandomSource random) {
        // Starts every needed stage, with no external veto.
        return tick(random, stage -> true);
    }

    /**
     * Advances the cycles round-robin from the current first stage, stopping at
     * the first stall, then starts every idle stage whose product is needed.
     */
    public boolean tick(RandomSource random, IntPredicate canStart) {
        Objects.requireNonNull(random);
        Objects.requireNonNull(canStart);
        // Returns false without advancing any cycle.
        if (paused || held) return false;
        var changed = false;
        // While any cycle is active, the next tick begins one stage later; with size 3 and first
        // 1, nextFirst becomes 2.
        var nextFirst = cycles.stream().anyMatch(RecipeCycle::active)
                ? (first + 1) % size() : first;
        for (var offset = 0; offset < size(); offset++) {
            // Visits stages from first onward and wraps around; with first 1 and size 3 the order
            // is 1, 2, 0.
            var i = (first + offset) % size();
            var cycle = cycles.get(i);
            var before = cycle.progress();
            var result = cycle.advance(random);
            // A completion counts as a change even when the result and progress read the same as
            // before.
            changed |= results[i] != result || before != cycle.progress()
                    || result == RecipeCycle.Result.COMPLETED;
            results[i] = result;
            // A stall ends the pass, so stages later in the rotation are not advanced this tick,
            // and the stalled stage leads the next tick.
            if (result == RecipeCycle.Result.STALLED) {
                nextFirst = i;
                break;
            }
        }
        changed |= first != nextFirst;
        first = nextFirst;
        if (!draining) {
            // Walks from the last stage back so downstream stages start first. needed() is
            // recomputed on each pass because a start makes that stage active, which changes the
            // buffer count its predecessor's demand rests on.
            for (var i = size() - 1; i >= 0; i--) {
                var step = steps.get(i);
                if (cycles.get(i).active() || !needed()[i]
                        || !matchingInput(i) || !canStart.test(i)) continue;
                // results switches to RUNNING only if the cycle accepted the start.
                if (cycles.get(i).start(step.id(), step.recipe())) {
                    results[i] = RecipeCycle.Result.RUNNING;
                    changed = true;
                }
            }
        }
        // Still reports true while any cycle runs, even with nothing else changed.
        return changed || cycles.stream().anyMatch(RecipeCycle::active);
    }

    public int pendingTake(int stage) {
        // Called for its bounds check, so an invalid stage index throws before any flag is read.
        steps.get(stage);
        var next = stage + 1;
        // Returns 0 unless the next stage is idle, needed and has this stage's product waiting,
        // under the same gates tick uses for starting.
        if (paused || held || draining || next == size()
                || cycles.get(next).active() || !needed()[next]
                || !matchingInput(next)) return 0;
        var step = steps.get(next);
        // Returns 0 if the next stage's output cannot fit another product.
        if (!step.output().fits(List.of(step.product())))
            return 0;
        // Limited by the next stage's batch and by the free(0) figure of this stage's output slot.
        return Math.min(step.inputCount(), steps.get(stage).output().free(0));
    }

    /**
     * Each stage wants the larger of its target and the demand from the stage after it, capped at
     * bufferLimit, minus what it holds or will hold. Long arithmetic keeps batch counts times
     * input counts from overflowing.
     */
    private boolean[] needed() {
        var needs = new boolean[size()];
        var upstream = 0L;
        for (var i = size() - 1; i >= 0; i--) {
            var step = steps.get(i);
            // This local holds the slot contents and shadows the held flag.
            var held = step.output().peek(0);
            var available = ItemStack.isSameItemSameComponents(held, step.product())
                    ? held.getCount() : 0L;
            // An active cycle will add its planned output, while an active successor has already
            // claimed its planned input. That claim can push available below zero, which raises
            // missing.
            if (cycles.get(i).active())
                available += plannedOutput(i);
            if (i + 1 < size() && cycles.get(i + 1).active())
                available -= plannedInput(i + 1);
            // Example: the last stage makes 2 per batch with target 5 and holds nothing, so
            // missing is 5 and batches is 3. With inputCount 4, the previous stage gets upstream
            // 12; holding 3 under a limit of 64, it misses 9.
            var missing = Math.max(0L, Math.min(bufferLimits[i], Math.max(targets[i], upstream))
                    - available);
            needs[i] = missing > 0;
            var batches = (missing + step.product().getCount() - 1) / step.product().getCount();
            // A stage whose output cannot fit one more product asks nothing of its predecessor.
            upstream = missing > 0 && step.output().fits(List.of(step.product()))
                    ? batches * step.inputCount() : 0;
        }
        return needs;
    }

    private boolean matchingInput(int stage) {
        // Stage 0 makes items from nothing. Later stages need the previous buffer to hold that
        // stage's product, so an empty or foreign buffer blocks them.
        if (stage == 0) return true;
        var previous = steps.get(stage - 1);
        return ItemStack.isSameItemSameComponents(previous.output().peek(0), previous.product());
    }

    private long plannedOutput(int stage) {
        // Sums the amounts the active plan places in "output", or 0 with no plan.
        return cycles.get(stage).plan()
                .map(plan -> plan.products().stream()
                        .filter(p -> p.group().equals("output"))
                        .flatMap(p -> p.at()
                                .stream())
                        .mapToLong(a -> a.amount())
                        .sum())
                .orElse(0L);
    }

    private long plannedInput(int stage) {
        // Counts the items the plan takes from "input", minus those it retains.
        return cycles.get(stage).plan()
                .map(plan -> plan.items().stream()
                        .filter(t -> t.group().equals("input"))
                        .mapToLong(t -> t.stack().getCount() - t.retained())
                        .sum())
                .orElse(0L);
    }

    public State state() {
        var saved = new ArrayList<StageState>();
        for (var i = 0; i < size(); i++)
            saved.add(new StageState(
                    steps.get(i).id(),
                    targets[i],
                    bufferLimits[i],
                    cycles.get(i).state()
            ));
        return new State(saved, paused, draining, first);
    }

    public void reset() {
        // Clears only cycles and results; targets, limits, flags and first are kept.
        cycles.forEach(RecipeCycle::reset);
        Arrays.fill(results, RecipeCycle.Result.IDLE);
    }

    /**
     * Validates the saved route before resetting the cycles; returns false if
     * any stage's saved plan could not be restored.
     */
    public boolean restore(State saved) {
        // All checks run before any field changes, so a rejected state leaves the chain as it was.
        if (saved.stages().size() != size()
                || saved.first() < 0 || saved.first() >= size())
            throw new IllegalArgumentException("Saved chain shape differs");
        for (var i = 0; i < size(); i++) {
            var stage = saved.stages().get(i);
            // A stage must match by recipe id, keep its target within one stack and its limit at
            // or above the next batch, and carry a plan, if any, for that same recipe.
            if (!stage.recipe().equals(steps.get(i).id())
                    || stage.target() < 0
                    || stage.target() > steps.get(i).product().getMaxStackSize()
                    || stage.bufferLimit() < (i + 1 < size() ? steps.get(i + 1).inputCount() : 1)
                    || stage.cycle().plan()
                    .filter(plan -> !plan.recipe().equals(stage.recipe()))
                    .isPresent())
                throw new IllegalArgumentException("Saved chain route differs");
        }
        // Every cycle is cleared before restoring, so stages whose restore fails are left reset.
        cycles.forEach(RecipeCycle::reset);
        var restored = true;
        for (var i = 0; i < size(); i++) {
            var stage = saved.stages().get(i);
            targets[i] = stage.target();
            // For example, an absent buffer_limit decodes as Integer.MAX_VALUE and becomes 64 for
            // a product that stacks to 64.
            bufferLimits[i] = Math.min(stage.bufferLimit(), steps.get(i).product().getMaxStackSize());
            // A failed cycle restore makes the method return false, but the remaining stages are
            // still restored.
            restored &= cycles.get(i).restore(stage.cycle());
            // Past results are not saved, so they are rebuilt from whether each cycle is active.
            results[i] = cycles.get(i).active()
                    ? RecipeCycle.Result.RUNNING : RecipeCycle.Result.IDLE;
        }
        // held keeps its current value.
        paused = saved.paused();
        draining = saved.draining();
        first = saved.first();
        return restored;
    }
}
