package zone.moddev.mc.lib.machine.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.api.redstone.IRedstoneOutput;
import zone.moddev.mc.lib.api.redstone.RedstoneControl;
import zone.moddev.mc.lib.api.redstone.RedstoneOutput;
import zone.moddev.mc.lib.api.stats.Statistics;
import zone.moddev.mc.lib.api.stats.StatsProvider;
import zone.moddev.mc.lib.api.util.ChangeSignal;
import zone.moddev.mc.lib.machine.inventory.EnergyGroup;
import zone.moddev.mc.lib.machine.inventory.MachineInventory;
import zone.moddev.mc.lib.machine.presentation.BuiltinVisualVariables;
import zone.moddev.mc.lib.machine.presentation.VisualVariableProvider;
import zone.moddev.mc.lib.machine.presentation.VisualVariables;
import zone.moddev.mc.lib.machine.recipe.CyclePlan;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeEntry;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeLookup;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;
import zone.moddev.mc.lib.machine.recipe.MatchResult;
import zone.moddev.mc.lib.machine.recipe.RecipeMatcher;

/** Runs machine recipes cycle by cycle, with optional operator recipe selection, pausing and redstone outputs. */
public final class RecipeProcessor implements Processor<RecipeProcessor.State>, IRedstoneOutput, StatsProvider, VisualVariableProvider {
    /**
     * A failed search sets the delay to 19, and each later tick with unchanged storage counts it
     * down. So a failed search at tick 0 is retried at tick 20, or sooner if any storage revision
     * changes.
     */
    private static final int SEARCH_RETRY_INTERVAL = 20;
    private final ChangeSignal activityChanges = new ChangeSignal();

    /** Signals changes in status, selection or pause state. */
    public ChangeSignal activityChanges() {
        return activityChanges;
    }

    private final ChangeSignal progressChanges = new ChangeSignal();

    /** Signals progress changes and cycle completions. */
    public ChangeSignal progressChanges() {
        return progressChanges;
    }

    public enum Status {
        IDLE,
        RUNNING,
        STALLED,
        BLOCKED,
        HELD,
        PAUSED
    }

    /**
     * Unknown names give a DataResult error rather than an exception. With lenientOptionalFieldOf
     * below, a bad status reads as empty.
     */
    private static final Codec<Status> STATUS_CODEC = Codec.STRING.comapFlatMap(
        name -> {
            try {
                return DataResult.success(Status.valueOf(name));
            } catch (IllegalArgumentException exception) {
                return DataResult.error(() -> "Unknown processor status " + name);
            }
        },
        Status::name
    );

    private boolean selectionEnabled;
    @Nullable
    private ResourceLocation selectedRecipe;
    /**
     * Set only by restoreOnClient; the server leaves it null.
     */
    @Nullable
    private ResourceLocation clientActiveRecipe;
    /** Identity of the recipe collection for which {@link #choices} was built. */
    private Object recipeSnapshot;
    /** Advances whenever the recipe collection snapshot changes. */
    private long recipeRevision;
    private List<RecipeHolder<MachineRecipeEntry>> choices = List.of();

    /**
     * Persisted operator recipe selection.
     */
    public record Selection(Optional<ResourceLocation> recipe) {
        public static final Codec<Selection> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.optionalFieldOf("recipe").forGetter(Selection::recipe)
        ).apply(instance, Selection::new));
    }

    /**
     * Persisted and synced processor state; selection is empty for processors
     * without operator selection.
     */
    public record State(
        boolean paused,
        int progress,
        Optional<ResourceLocation> resumeRecipe,
        int resumeTime,
        Optional<CyclePlan> cycle,
        Optional<Status> status,
        Optional<Selection> selection
    ) {
        /**
         * For callers without operator selection; selection is left empty.
         */
        public State(
            boolean paused,
            int progress,
            Optional<ResourceLocation> resumeRecipe,
            int resumeTime,
            Optional<CyclePlan> cycle,
            Optional<Status> status
        ) {
            this(paused, progress, resumeRecipe, resumeTime, cycle, status, Optional.empty());
        }

        /** Selection is optional; states without it read as automatic. */
        public static final Codec<State> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("paused", false).forGetter(State::paused),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("progress", 0).forGetter(State::progress),
            ResourceLocation.CODEC.optionalFieldOf("resume_recipe").forGetter(State::resumeRecipe),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("resume_time", 0).forGetter(State::resumeTime),
            CyclePlan.CODEC.lenientOptionalFieldOf("cycle").forGetter(State::cycle),
            STATUS_CODEC.lenientOptionalFieldOf("status").forGetter(State::status),
            Selection.CODEC.optionalFieldOf("selection").forGetter(State::selection)
        ).apply(instance, State::new));
    }

    /**
     * Lets the operator manually control this processor's recipe selection.
     */
    public RecipeProcessor selectable(@Nullable ResourceLocation defaultRecipe) {
        this.selectionEnabled = true;
        this.selectedRecipe = defaultRecipe;
        return this;
    }

    public boolean selectionEnabled() {
        return selectionEnabled;
    }

    public Optional<ResourceLocation> selectedRecipe() {
        return Optional.ofNullable(selectedRecipe);
    }

    /**
     * The recipe, if any, currently under way. Unlike {@link #cycle()}, this also
     * names a paused recipe awaiting resumption and, on the client, the recipe
     * last synced from the server.
     */
    public Optional<ResourceLocation> activeRecipe() {
        if (activePlan() != null) {
            return Optional.ofNullable(activePlan().recipe());
        }
        if (resumeRecipe != null) {
            return Optional.of(resumeRecipe);
        }
        return Optional.ofNullable(clientActiveRecipe);
    }

    /**
     * Chooses the recipe this processor will work on, taking effect at the next start.
     * Returns whether an enabled processor accepted a known cycle recipe.
     */
    public boolean selectRecipe(Level level, @Nullable ResourceLocation id) {
        // Selection changes only on the server. The client learns of them through synced state.
        if (!selectionEnabled || level.isClientSide()) {
            return false;
        }
        // A null id clears the selection and is always accepted. An unknown id, or one of another
        // type, leaves the selection unchanged.
        if (id != null && selectedEntry(level, id).isEmpty()) {
            return false;
        }
        if (!Objects.equals(selectedRecipe, id)) {
            selectedRecipe = id;
            // Drops any retry wait so the new choice is tried on the next tick.
            searchDelay = 0;
            changed = true;
            activityChanges.changed();
        }
        return true;
    }

    public Optional<RecipeHolder<MachineRecipeEntry>> selectedEntry(Level level, ResourceLocation id) {
        var holder = level.getRecipeManager().byKey(id).orElse(null);
        // The recipe type is compared by identity.
        if (holder == null || !(holder.value() instanceof MachineRecipeEntry entry) || entry.type() != type) {
            return Optional.empty();
        }
        @SuppressWarnings("unchecked")
        RecipeHolder<MachineRecipeEntry> typed = new RecipeHolder<>(id, entry);
        return Optional.of(typed);
    }

    /**
     * Every recipe this processor can run, refreshed only when the recipe manager does.
     */
    public List<RecipeHolder<MachineRecipeEntry>> recipeChoices(Level level) {
        Collection<RecipeHolder<?>> snapshot = level.getRecipeManager().getRecipes();
        // Compared by identity, so only a new collection object triggers a rebuild. Choices are
        // sorted by id to give a stable order.
        if (recipeSnapshot != snapshot) {
            recipeSnapshot = snapshot;
            recipeRevision++;
            @SuppressWarnings("unchecked")
            var refreshed = (List<RecipeHolder<MachineRecipeEntry>>) (List<?>) type.recipes(level.getRecipeManager()).stream()
                .sorted(Comparator.comparing(RecipeHolder::id))
                .toList();
            choices = refreshed;
        }
        return choices;
    }

    /** Recipe-choice snapshot revision. */
    public long recipeRevision(Level level) {
        recipeChoices(level);
        return recipeRevision;
    }

    /**
     * The recipe's availability in this processor's inventory.
     */
    public MatchResult recipeAvailability(MachineRecipeEntry entry) {
        return RecipeMatcher.check(entry.recipe(), inventory);
    }

    /** Cache entry for {@link #outputBlocked}. */
    private record OutputCheck(
        long recipes,
        @Nullable ResourceLocation selected,
        long[] storage,
        boolean blocked
    ) {
    }

    private final MachineInventory inventory;
    private final MachineRecipeType type;
    private final MachineRecipeLookup lookup;
    private final RecipeCycle runner;
    private final List<RedstoneOutput> redstoneOutputs;
    private boolean redstoneRunning;
    @Nullable
    private ResourceLocation resumeRecipe;
    private int resumeTime;
    private boolean paused;
    /**
     * Set by operator actions and consumed by run or suspended.
     */
    private boolean changed;
    /**
     * Cache for {@link #outputBlocked}, keyed on the recipe list, the selection and
     * the storage revisions.
     */
    @Nullable
    private OutputCheck outputCheck;

    /**
     * Whether this processor cannot start a cycle because the output has no room for
     * the result. Uses the chosen recipe for a selectable processor, otherwise the
     * automatic lookup; results are cached against the recipe list, the selection
     * and the storages.
     */
    public boolean outputBlocked(Level level) {
        // A running cycle has already committed, so output room no longer decides whether it can
        // start.
        if (level == null || level.isClientSide() || runner.active()) {
            // Only idle server-side processors are checked.
            return false;
        }
        // Reading the revision also refreshes the recipe choices, so the cache key reflects
        // reloads.
        long recipes = recipeRevision(level);
        var cached = outputCheck;
        if (cached != null
            && cached.recipes() == recipes
            && Objects.equals(cached.selected(), selectedRecipe)
            && inventory.unchanged(cached.storage())) {
            return cached.blocked();
        }
        Optional<MatchResult> result = selectionEnabled
            ? selectedRecipe().flatMap(id -> selectedEntry(level, id))
                .map(entry -> recipeAvailability(entry.value()))
            : lookup.explain(level, inventory).map(MachineRecipeLookup.Attempt::result);
        // Only lack of output room counts as blocked. Missing inputs, or no matching recipe, read
        // as not blocked.
        boolean blocked = result.filter(match -> match.reason() == MatchResult.Reason.NO_ROOM).isPresent();
        outputCheck = new OutputCheck(recipes, selectedRecipe, inventory.revisions(), blocked);
        return blocked;
    }

    private Status status = Status.IDLE;
    /** Times the active cycle reached its duration. */
    private BigInteger completedCycles = BigInteger.ZERO;
    /** Times a start search committed to a recipe. */
    private long startedCycles;
    /** Energy drawn from the {@code "energy"} group every running tick; zero for none. */
    private long operatingCost;

    /**
     * Declares this machine's operating power draw: {@code amount} per running
     * tick, taken from the machine's {@code "energy"} group. A positive amount
     * requires that group to exist.
     */
    public RecipeProcessor operatingCost(long amount) {
        // A zero cost needs no energy group. A negative cost is always rejected.
        if (amount < 0 || (amount > 0 && !(inventory.group("energy").orElse(null) instanceof EnergyGroup))) {
            throw new IllegalArgumentException("Operating cost requires an energy group and a nonnegative amount");
        }
        this.operatingCost = amount;
        return this;
    }

    /**
     * Sets callbacks run during {@link #tick} when a cycle starts or finishes, each
     * given that cycle's plan.
     */
    public RecipeProcessor cycleCallbacks(Consumer<CyclePlan> start, Consumer<CyclePlan> finish) {
        this.onStart = Objects.requireNonNull(start);
        this.onFinish = Objects.requireNonNull(finish);
        return this;
    }

    private Consumer<CyclePlan> onStart = plan -> {
    };
    private Consumer<CyclePlan> onFinish = plan -> {
    };

    public BigInteger completedCycles() {
        return completedCycles;
    }

    public long startedCycles() {
        return startedCycles;
    }

    public Optional<CyclePlan> cycle() {
        return runner.plan();
    }

    /** The cycle that completed during the last processed tick, or empty if none did. */
    public Optional<CyclePlan> justFinished() {
        return Optional.ofNullable(justFinished);
    }

    @Override
    public Component displayName() {
        return displayName.copy();
    }

    private final String key;
    /**
     * Prefix for redstone output ids. Keys outside the safe id alphabet are hashed,
     * so they cannot collide with a plain processor path.
     */
    private final String outputPrefix;
    private final Component displayName;
    /**
     * Last status and time for which a sync was requested.
     */
    private Status marked = Status.IDLE;
    private int markedTime;
    /** The cycle finished by the most recent tick; single-use, consumed for status sync. */
    @Nullable
    private CyclePlan justFinished;
    /** Cycle time last received from the server, shown while no cycle runs locally. */
    private int syncedTime;
    /** Ticks left before the next start search, unless storage changes first. */
    private int searchDelay;
    /** Storage revisions at the last failed start search. */
    private long[] searchedRevisions = new long[0];

    public RecipeProcessor(String key, MachineRecipeType type, MachineInventory inventory) {
        this(key, type, inventory, Component.literal(key));
    }

    public RecipeProcessor(String key, MachineRecipeType type, MachineInventory inventory, Component displayName) {
        this.key = key;
        this.outputPrefix = outputPrefix(key);
        this.displayName = displayName.copy();
        this.inventory = inventory;
        this.runner = new RecipeCycle(inventory);
        this.type = type;
        this.lookup = type.lookup();
        // Processing and inactive are complementary, one at 15 and the other at 0.
        this.redstoneOutputs = List.of(
            output("processing", displayName, "icon_resume", 0x64D870, () -> redstoneRunning ? 15 : 0),
            output("inactive", displayName, "icon_pause", 0xF0C646, () -> redstoneRunning ? 0 : 15),
            output("progress", displayName, "icon_processor_progress", 0x85D2FF, this::redstoneProgress)
        );
    }

    private static String outputPrefix(String key) {
        // Plain ids stay readable. The longest plain id is "processor/" plus 107 characters plus
        // "/progressing"-length suffix "/processing", 128 characters in all. A hashed id is always
        // 14 + 64 + suffix characters, and its "processor-key/" prefix can never equal
        // "processor/".
        if (key.matches("[a-z0-9_.:/-]{1,107}")) {
            return "processor/" + key;
        }
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            return "processor-key/" + HexFormat.of().formatHex(
                digest.digest(key.getBytes(StandardCharsets.UTF_8))
            );
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 must be present on every Java platform, so this branch is not expected to
            // run.
            throw new AssertionError(impossible);
        }
    }

    /**
     * Must build the same ids as output(), so callers can name outputs without a processor
     * instance.
     */
    public static List<String> redstoneOutputIds(String key) {
        String prefix = outputPrefix(key);
        return List.of(
            prefix + "/processing",
            prefix + "/inactive",
            prefix + "/progress"
        );
    }

    private RedstoneOutput output(
        String kind,
        Component processorName,
        String textureName,
        int colour,
        IntSupplier level
    ) {
        return new RedstoneOutput(
            outputPrefix + "/" + kind,
            Component.translatable("screen.mmdlib.redstone.source." + kind, processorName),
            Component.translatable(
                "screen.mmdlib.redstone.source." + kind + ".info",
                processorName
            ),
            colour,
            Optional.of(ResourceLocation.fromNamespaceAndPath("mmdlib", textureName)),
            level
        );
    }

    @Override
    public List<RedstoneOutput> redstoneOutputs() {
        return redstoneOutputs;
    }

    private int redstoneProgress() {
        // Full strength for the tick in which a cycle completed.
        if (justFinished != null) {
            return 15;
        }
        // A running cycle reads the live plan; a paused one keeps its length in resumeTime.
        int duration = 0;
        if (activePlan() != null) {
            duration = activePlan().time();
        } else if (resumeRecipe != null) {
            duration = resumeTime;
        }
        // The output follows the completed fraction. For example, progress 30 of a 120-tick cycle
        // gives 0.25.
        return duration > 0 ? RedstoneControl.level((double) progress() / duration) : 0;
    }

    @Override
    public void suspended(FeatureHost host) {
        redstoneRunning = false;
        // The finished marker is cleared here as in tick, so the full-strength progress output
        // lasts at most one tick.
        if (justFinished != null) {
            progressChanges.changed();
        }
        justFinished = null;
        // A paused processor reports PAUSED. Any other suspension reports HELD.
        Status held = paused ? Status.PAUSED : Status.HELD;
        if (changed || status != held) {
            changed = false;
            status = held;
            host.markChanged();
            host.markSync();
        }
        syncStatus(host);
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public Codec<State> codec() {
        return State.CODEC;
    }

    @Override
    public State state() {
        return new State(
            paused,
            progress(),
            Optional.ofNullable(resumeRecipe),
            resumeTime,
            runner.plan(),
            Optional.of(status),
            selectionEnabled
                ? Optional.of(new Selection(selectedRecipe()))
                : Optional.empty()
        );
    }

    @Override
    public boolean syncsToClient() {
        return true;
    }

    @Override
    public void restoreOnClient(State state) {
        state.selection().ifPresent(value -> selectedRecipe = value.recipe().orElse(null));
        // Prefers the running cycle's recipe, then the paused one, for display.
        clientActiveRecipe = state.cycle().map(CyclePlan::recipe).orElse(state.resumeRecipe().orElse(null));
        paused = state.paused();
        runner.idleProgress(state.progress());
        state.status().ifPresent(sent -> status = sent);
        // On the client, the running flag is derived from the synced pause and status.
        redstoneRunning = !paused && status == Status.RUNNING;
        syncedTime = state.cycle().map(CyclePlan::time).orElse(0);
    }

    @Override
    public void restore(State state) {
        // A saved selection is ignored unless this processor was made selectable.
        if (selectionEnabled) {
            state.selection().ifPresent(value -> selectedRecipe = value.recipe().orElse(null));
        }
        runner.reset();
        syncedTime = 0;
        justFinished = null;
        redstoneRunning = false;
        paused = state.paused();
        searchDelay = 0;
        resumeRecipe = state.resumeRecipe().orElse(null);
        resumeTime = state.resumeTime();
        // Progress is kept only when there is a resume recipe to continue. Otherwise an idle
        // processor restores with 0.
        runner.idleProgress(resumeRecipe == null ? 0 : state.progress());
        // A paused state does not restore its cycle. The work continues later through
        // resumeRecipe.
        if (!paused && state.cycle().isPresent()
            && !runner.restore(new RecipeCycle.State(state.cycle(), state.progress()))) {
            runner.idleProgress(resumeRecipe == null ? 0 : state.progress());
        }
        // Status is recomputed here rather than read from the saved state.
        status = paused ? Status.PAUSED : runner.active() ? Status.RUNNING : Status.IDLE;
        activityChanges.changed();
        progressChanges.changed();
    }

    @Nullable
    private CyclePlan activePlan() {
        return runner.plan().orElse(null);
    }

    @Override
    public boolean paused() {
        return paused;
    }

    /** Whether work is under way; paused work is not. */
    @Override
    public boolean processing() {
        return redstoneRunning;
    }

    @Override
    public void defineVisualVariables(VisualVariables.Builder variables) {
        BuiltinVisualVariables.processor(this).defineVisualVariables(variables);
    }

    /**
     * Freezes active work and releases its reservations. Unlike {@link #suspended}, the
     * pause is saved and disables automatic resumption.
     */
    public void interrupt() {
        pause();
    }

    /** Freezes active work while preserving pending resumption state. */
    public void pause() {
        if (paused) {
            return;
        }
        // The running cycle's recipe and duration are kept so it can resume later. runner.release
        // frees its reservations.
        if (runner.active()) {
            resumeRecipe = activePlan().recipe();
            resumeTime = activePlan().time();
            runner.release();
        }
        paused = true;
        redstoneRunning = false;
        status = Status.PAUSED;
        justFinished = null;
        changed = true;
        activityChanges.changed();
        progressChanges.changed();
    }

    /** Allows paused work to continue. */
    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        // The running flag stays off until a tick actually runs work again.
        redstoneRunning = false;
        // Search again right away instead of waiting out the retry delay.
        searchDelay = 0;
        status = Status.IDLE;
        changed = true;
        activityChanges.changed();
        progressChanges.changed();
    }

    @Override
    public void setPaused(boolean value) {
        if (value) {
            pause();
        } else {
            resume();
        }
    }

    @Override
    public void reset() {
        runner.reset();
        resumeRecipe = null;
        resumeTime = 0;
        syncedTime = 0;
        justFinished = null;
        paused = false;
        redstoneRunning = false;
        searchDelay = 0;
        status = Status.IDLE;
        changed = true;
        activityChanges.changed();
        progressChanges.changed();
    }

    @Override
    public Statistics statistics() {
        // Just after a completion the processor is idle, so the finished plan still supplies the
        // figures.
        CyclePlan plan = runner.active() ? activePlan() : justFinished;
        Statistics.Value maximum = plan == null
            ? new Statistics.Text(Statistics.label("no_recipe"))
            : new Statistics.Rate(
                BigInteger.ONE,
                plan.time()
            );
        ArrayList<Statistics.EnergyUse> uses = new ArrayList<>();
        if (plan != null) {
            for (var need : plan.energy().entrySet()) {
                if (inventory.group(need.getKey()).orElse(null) instanceof EnergyGroup group) {
                    long fe = need.getValue();
                    // Rounds up so a cycle's energy is never under-reported. For example, 100 FE
                    // over 30 ticks gives 3 + 1 = 4 per tick.
                    long perTick = fe / plan.time() + (fe % plan.time() == 0 ? 0 : 1);
                    uses.add(new Statistics.EnergyUse(group.statisticsResource(), BigInteger.valueOf(perTick)));
                }
            }
        }
        // The operating cost is listed only while there is a plan to report.
        if (plan != null && operatingCost > 0
            && inventory.group("energy").orElse(null) instanceof EnergyGroup group) {
            // The operating cost is drawn every running tick.
            uses.add(new Statistics.EnergyUse(group.statisticsResource(), BigInteger.valueOf(operatingCost)));
        }
        return new Statistics(
            displayName,
            List.of(
                Statistics.cycles("cycles", new Statistics.Counter(completedCycles, 1_200)),
                Statistics.cycles("cycles_max", maximum)
            ),
            uses
        );
    }

    @Override
    public ProcessState executionStatus() {
        // Relies on ProcessState having a constant with the same name as each Status value. A
        // missing name throws IllegalArgumentException.
        return ProcessState.valueOf(status().name());
    }

    public Status status() {
        return status;
    }

    public int progress() {
        return runner.progress();
    }

    public int time() {
        // While no cycle runs, this returns the last cycle time received from the server, or 0 on
        // the server.
        return runner.active() ? runner.time() : syncedTime;
    }

    @Override
    public void tick(FeatureHost host) {
        tick(host, 1);
    }

    @Override
    public void tick(FeatureHost host, int steps) {
        // The finished marker lasts exactly one tick. Clearing it changes the progress output from
        // 15, so listeners are told.
        if (justFinished != null) {
            progressChanges.changed();
        }
        justFinished = null;
        for (int step = 0; step < steps; step++) {
            run(host);
            // Only these states end the loop early. RUNNING and IDLE keep stepping, so several
            // cycles can complete in one call. In that case justFinished keeps only the last one.
            if (paused || status == Status.HELD
                || status == Status.STALLED || status == Status.BLOCKED) {
                break;
            }
        }
        // The tick that finishes a cycle still counts as running, even though the processor is now
        // idle.
        redstoneRunning = !paused
            && (status == Status.RUNNING || justFinished != null);
        syncStatus(host);
    }

    private void syncStatus(FeatureHost host) {
        // A cycle that starts and finishes within one macro step must leave a sync
        // mark, or a fast machine advances invisibly for its whole duration.
        Status seen = justFinished != null ? Status.RUNNING : status;
        // A finished cycle reports its full time, so that tick still differs from an idle mark.
        int seenTime = justFinished != null ? justFinished.time() : time();
        if (seen != marked || seenTime != markedTime) {
            marked = seen;
            markedTime = seenTime;
            host.markSync();
            activityChanges.changed();
        }
    }

    @Override
    public State clientState() {
        // Reports a cycle finished this tick as running at full progress. Without this, the client
        // would never see a completed cycle that ended between syncs.
        if (justFinished == null) {
            return state();
        }
        return new State(
            false,
            justFinished.time(),
            Optional.empty(),
            0,
            Optional.of(justFinished),
            Optional.of(Status.RUNNING),
            selectionEnabled
                ? Optional.of(new Selection(selectedRecipe()))
                : Optional.empty()
        );
    }

    private void run(FeatureHost host) {
        // Operator actions only set the flag. The host is marked here, or in suspended, on the
        // next pass.
        if (changed) {
            changed = false;
            host.markChanged();
            host.markSync();
        }
        if (paused) {
            status = Status.PAUSED;
            return;
        }
        Level level = host.level();
        // An idle processor with a saved resume recipe tries once to reclaim it. If that fails,
        // the same step falls back to a normal start search.
        if (!runner.active() && (resumeRecipe == null || !reserveAgain(level, host))) {
            start(level, host);
            return;
        }
        CyclePlan active = activePlan();
        int before = progress();
        // Operating cost is drawn from the same "energy" group that operatingCost(long) checks
        // for.
        RecipeCycle.Result result = runner.advance(level.getRandom(), "energy", operatingCost);
        status = switch (result) {
            // A completed cycle leaves the processor IDLE, so a later step in the same tick loop
            // can start the next cycle at once.
            case IDLE, COMPLETED -> Status.IDLE;
            case RUNNING -> Status.RUNNING;
            case STALLED -> Status.STALLED;
            case BLOCKED -> Status.BLOCKED;
        };
        if (result == RecipeCycle.Result.COMPLETED) {
            completedCycles = completedCycles.add(BigInteger.ONE);
            // The plan read before advancing is the one reported as finished.
            justFinished = active;
            onFinish.accept(active);
        }
        if (progress() != before || result == RecipeCycle.Result.COMPLETED) {
            progressChanges.changed();
            host.markChanged();
        }
    }

    private boolean reserveAgain(Level level, FeatureHost host) {
        ResourceLocation id = resumeRecipe;
        // The resume recipe is cleared before the attempt, so a failed resume is never retried and
        // progress drops to 0.
        resumeRecipe = null;
        host.markChanged();
        var holder = level.getRecipeManager().byKey(id).orElse(null);
        if (holder != null
            && holder.value() instanceof MachineRecipeEntry entry
            && entry.type() == type
            && runner.resume(id, entry.recipe(), progress(), resumeTime)) {
            progressChanges.changed();
            return true;
        }
        runner.idleProgress(0);
        progressChanges.changed();
        return false;
    }

    private void start(Level level, FeatureHost host) {
        status = Status.IDLE;
        if (searchDelay > 0
            && inventory.unchanged(searchedRevisions)) {
            // The last search found nothing and no storage has changed since,
            // so no recipe can start now either.
            searchDelay--;
            return;
        }
        var found = selectionEnabled
            ? selectedRecipe == null ? null : selectedEntry(level, selectedRecipe).orElse(null)
            : lookup.find(level, inventory).orElse(null);
        // A selected recipe is never partly started. An automatic lookup result goes straight to
        // the runner.
        if (selectionEnabled && found != null
            && !recipeAvailability(found.value()).ok()) {
            // A selected recipe starts only when it is fully available.
            found = null;
        }
        if (found == null
            || !runner.start(found.id(), found.value().recipe())) {
            // Reached both when nothing matched and when the runner refused the recipe.
            searchDelay = SEARCH_RETRY_INTERVAL - 1;
            searchedRevisions = inventory.revisions();
            return;
        }
        searchDelay = 0;
        status = Status.RUNNING;
        progressChanges.changed();
        startedCycles++;
        host.markChanged();
        onStart.accept(activePlan());
    }
}
