/*
 * Drives one recipe through a reserved CyclePlan. start builds the plan and reserves it against
 * the inventory. Each advance call then pays that tick's energy share inside an inventory
 * transaction and adds one progress step, and once progress equals the plan time the plan is
 * finished into the inventory and cleared. A failed draw leaves progress unchanged (STALLED) and a
 * failed finish keeps the plan for a retry (BLOCKED). State captures plan and progress so restore
 * can bring a reserved plan back.
 */
package zone.moddev.mc.lib.machine.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import zone.moddev.mc.lib.machine.inventory.EnergyGroup;
import zone.moddev.mc.lib.machine.inventory.MachineInventory;
import zone.moddev.mc.lib.machine.inventory.MachineTx;
import zone.moddev.mc.lib.machine.recipe.CyclePlan;
import zone.moddev.mc.lib.machine.recipe.MachineRecipe;

/**
 * Runs one reserved recipe plan, drawing its scheduled energy each tick and
 * finishing the plan once progress reaches its time.
 */
public final class RecipeCycle {
    /**
     * Progress may be nonzero with no plan, as set through idleProgress. The lenient field reads a
     * cycle entry that fails to decode as absent instead of failing the whole state.
     */
    public record State(Optional<CyclePlan> plan, int progress) {
        public static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                CyclePlan.CODEC.lenientOptionalFieldOf("cycle").forGetter(State::plan),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("progress", 0)
                        .forGetter(State::progress)
        ).apply(i, State::new));

        public State {
            Objects.requireNonNull(plan);
            if (progress < 0)
                throw new IllegalArgumentException("Negative cycle progress");
        }
    }

    /**
     * IDLE: no plan; RUNNING: progress made, not done; STALLED: energy could not be drawn;
     * BLOCKED: the plan could not be finished; COMPLETED: the plan finished and was cleared.
     */
    public enum Result {IDLE, RUNNING, STALLED, BLOCKED, COMPLETED}

    private final MachineInventory inventory;
    /**
     * Non-null exactly while a recipe is active; progress counts ticks paid toward plan.time().
     */
    private CyclePlan plan;
    private int progress;

    public RecipeCycle(MachineInventory inventory) {
        this.inventory = Objects.requireNonNull(inventory);
    }

    public Optional<CyclePlan> plan() {
        return Optional.ofNullable(plan);
    }

    public boolean active() {
        return plan != null;
    }

    public int progress() {
        return progress;
    }

    public int time() {
        return plan == null ? 0 : plan.time();
    }

    public State state() {
        return new State(plan(), progress);
    }

    public boolean start(ResourceLocation id, MachineRecipe recipe) {
        return start(id, recipe, false, 0, 0);
    }

    public boolean resume(
            ResourceLocation id, MachineRecipe recipe,
            int paidProgress, int previousTime
    ) {
        return start(id, recipe, true, paidProgress, previousTime);
    }

    private boolean start(
            ResourceLocation id, MachineRecipe recipe,
            boolean resuming, int paidProgress, int previousTime
    ) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(recipe);
        // Argument checks come before the active check, so bad input throws even when the call
        // would return false.
        if (recipe.time() < 1 || paidProgress < 0)
            throw new IllegalArgumentException("Invalid cycle time/progress");
        if (active()) return false;
        // Nothing is kept unless the plan both builds and reserves against the inventory.
        var next = CyclePlan.of(id, recipe, inventory, resuming);
        if (next.isEmpty() || !next.get().reserve(inventory)) return false;
        plan = next.get();
        // Progress carries over on resume only when the time is unchanged, capped at that time.
        // For example, paidProgress 30 with previousTime 40 keeps 30 for a 40-tick plan but
        // restarts at 0 for a 50-tick one.
        progress = resuming && previousTime == plan.time()
                ? Math.min(paidProgress, plan.time()) : 0;
        return true;
    }

    public Result advance(RandomSource random) {
        Objects.requireNonNull(random);
        if (plan == null) return Result.IDLE;
        // Energy is drawn before progress moves, so a stall repeats at the same progress until the
        // share can be paid.
        if (progress < plan.time()) {
            if (!draw()) return Result.STALLED;
            progress++;
        }
        if (progress < plan.time()) return Result.RUNNING;
        // On BLOCKED the plan stays at full progress, so later calls skip drawing and only retry
        // the finish.
        if (!plan.finish(inventory, random)) return Result.BLOCKED;
        plan = null;
        progress = 0;
        return Result.COMPLETED;
    }

    public Result advance(
            RandomSource random, String energyGroup, long operatingCost
    ) {
        if (operatingCost < 0)
            throw new IllegalArgumentException("Negative operating cost");
        if (operatingCost == 0) return advance(random);
        Objects.requireNonNull(random);
        if (plan == null) return Result.IDLE;
        // finishing is true when already complete or when this tick pays the last step, e.g. time
        // 3 and progress 2.
        var advance = progress < plan.time();
        var finishing = !advance || progress + 1 == plan.time();
        // The operating cost, the recipe's energy share and the finish share one transaction and
        // commit only if all succeed; a plan with time 1 draws and finishes in one call.
        try (var tx = inventory.begin()) {
            if (advance && (!(inventory.group(energyGroup).orElse(null) instanceof EnergyGroup group)
                    || group.consume(operatingCost, tx) != operatingCost || !draw(tx)))
                return Result.STALLED;
            if (finishing && !plan.finish(inventory, random, tx)) return Result.BLOCKED;
            tx.commit();
        }
        // A completing call does not increment progress; it clears straight to 0.
        if (finishing) {
            plan = null;
            progress = 0;
            return Result.COMPLETED;
        }
        // Progress moves only after the commit.
        progress++;
        return Result.RUNNING;
    }

    private boolean draw() {
        try (var tx = inventory.begin()) {
            if (!draw(tx)) return false;
            tx.commit();
            return true;
        }
    }

    /**
     * EnergySchedule.share gives this tick's part of each group's total at the current progress,
     * and every group must yield exactly that amount. When a later group falls short, earlier
     * consumption stays in the uncommitted transaction.
     */
    private boolean draw(MachineTx tx) {
        for (var need : plan.energy().entrySet()) {
            var share = EnergySchedule.share(
                    need.getValue(),
                    plan.time(),
                    progress
            );
            if (!(inventory.group(need.getKey())
                    .orElse(null) instanceof EnergyGroup group)
                    || group.consume(share, tx) != share)
                return false;
        }
        return true;
    }

    /**
     * Hands reserved resources back through the plan; progress is left as it was, while reset also
     * clears it.
     */
    public void release() {
        if (plan != null) plan.release(inventory);
        plan = null;
    }

    public void reset() {
        release();
        progress = 0;
    }

    /**
     * Replaces the current plan with the saved one if its time and energy
     * groups are valid and the inventory accepts it; otherwise leaves idle.
     */
    public boolean restore(State saved) {
        Objects.requireNonNull(saved);
        // Reset first releases any current plan, so a failed restore leaves the cycle idle at
        // progress 0.
        reset();
        var next = saved.plan().orElse(null);
        if (next == null) {
            // A saved idle cycle keeps its progress.
            progress = saved.progress();
            return true;
        }
        if (next.time() < 1 || next.energy().entrySet().stream()
                .anyMatch(e -> e.getValue() < 0
                        || !(inventory.group(e.getKey())
                        .orElse(null) instanceof EnergyGroup)))
            return false;
        // The plan must re-attach to the inventory before it is adopted.
        if (!next.restore(inventory)) return false;
        plan = next;
        // Progress is capped at the plan time, so an overlong save resumes at the finish step.
        progress = Math.min(saved.progress(), plan.time());
        return true;
    }

    /** Sets the progress while no plan is active. */
    void idleProgress(int value) {
        // Allowed only while idle; restore keeps such progress when no plan was saved.
        if (active() || value < 0)
            throw new IllegalStateException("Expected idle cycle progress");
        progress = value;
    }
}
