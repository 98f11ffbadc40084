/*
 * Base class for machine processors that keep their state as named, codec-checked variables in a
 * ProcessorState and expose it as a CompoundTag. initialize binds the key and machine once, and
 * several methods treat a null machine as not ready. Each host tick runs inside variables.update.
 * It asks the subclass whether to start through canStart, runs process, and can charge a fixed
 * energy cost through a transaction that is committed only for productive ticks. Saving stamps the
 * subclass's data version, and restore uses it to run migrateState. Player actions run only on the
 * server, after an availability check.
 */
package zone.moddev.mc.lib.machine.feature;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

import zone.moddev.mc.lib.api.stats.Statistics;
import zone.moddev.mc.lib.api.stats.StatsProvider;
import zone.moddev.mc.lib.machine.inventory.EnergyGroup;
import zone.moddev.mc.lib.machine.inventory.MachineInventory;
import zone.moddev.mc.lib.machine.inventory.MachineTx;
import zone.moddev.mc.lib.machine.presentation.VisualVariables;

public abstract class StoredProcessor implements Processor<CompoundTag>, StatsProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key that state() stamps into the saved tag and restore() reads back to decide whether
     * migrateState must run.
     */
    public static final String DATA_VERSION = "mmdlib:data_version";

    protected final ProcessorState variables = new ProcessorState();
    private final ProcessorState.Key<Boolean> paused = variables.define("paused", Codec.BOOL, false);
    /**
     * Status is stored as a ProcessState constant name. The validator rejects any other string on
     * decode, and executionStatus() relies on that when it calls ProcessState.valueOf.
     */
    private final ProcessorState.Key<String> status = variables.define("status",
            Codec.STRING.validate(value -> Arrays.stream(ProcessState.values()).anyMatch(state -> state.name().equals(value))
                    ? DataResult.success(value) : DataResult.error(() -> "Unknown process state: " + value)), ProcessState.IDLE.name());
    /**
     * Set by suspended() and cleared at the start of every tick(), so it is true only while the
     * host keeps suspending the processor.
     */
    private final ProcessorState.Key<Boolean> held = variables.define("held", Codec.BOOL, false);

    /**
     * Null until initialize(); once initialize has stored a non-null key, a second call is
     * refused.
     */
    private String key;
    private long operatingCost;
    protected ProcessorMachine machine;

    /**
     * Energy drawn from the "energy" group on each processed tick; zero turns off both charging
     * and statistics. Returns this so calls can be chained.
     */
    public final StoredProcessor operatingCost(long amount) {
        if (amount < 0) throw new IllegalArgumentException("Negative operating cost");
        this.operatingCost = amount;
        return this;
    }

    @Override
    public Statistics statistics() {
        // With zero cost or no bound machine there is no energy group to report, so
        // Statistics.EMPTY is returned.
        if (operatingCost == 0 || machine == null) {
            return Statistics.EMPTY;
        }
        final EnergyGroup energy = machine.resources().energy("energy");
        return new Statistics(
                displayName(),
                List.of(),
                List.of(new Statistics.EnergyUse(energy.statisticsResource(), BigInteger.valueOf(operatingCost)))
        );
    }

    /**
     * Decides whether a tick's energy charge is kept. By default only a RUNNING result counts, and
     * subclasses can widen this.
     */
    protected boolean performedWork(ProcessState result) {
        return result == ProcessState.RUNNING;
    }

    // Energy is only committed when the processor actually did work this tick.
    private ProcessState processWithCost() {
        // With no cost there is no transaction, and process runs directly.
        if (operatingCost == 0) {
            return process(variables, machine, 1);
        }

        final MachineInventory resources = machine.resources();
        try (MachineTx tx = resources.begin()) {
            // The full cost must be consumed before process runs. For example, a cost of 20 with
            // 15 consumed yields STALLED, and process is not called. Leaving the try block on that
            // path closes tx without a commit.
            if (resources.energy("energy").consume(operatingCost, tx) != operatingCost) {
                return ProcessState.STALLED;
            }
            final ProcessState result = process(variables, machine, 1);
            if (performedWork(result)) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * A second call throws. The batch listener passes each batch of variable changes on to the
     * bound machine through changed(sync).
     */
    public final void initialize(String id, ProcessorMachine context) {
        if (key != null) {
            throw new IllegalStateException("Processor already initialized");
        }
        key = id;
        machine = context;
        variables.onBatch(sync -> {
            if (machine != null) machine.changed(sync);
        });
    }

    @Override
    public final void placed(MachinePlacement placement) {
        // The hook runs inside variables.update, so any changes it makes go through the same path
        // as those from tick.
        variables.update(() -> onPlaced(placement));
    }

    protected void onPlaced(MachinePlacement placement) {
    }

    public abstract boolean canStart(ProcessorState variables, ProcessorMachine machine);

    public int rangeUpgrades() {
        return machine == null ? 0 : machine.rangeUpgrades();
    }

    public abstract ProcessState process(ProcessorState variables, ProcessorMachine machine, int elapsedTicks);

    protected void idle(ProcessorState variables, ProcessorMachine machine, int elapsedTicks) {
    }

    @Override
    public final String key() {
        return key;
    }

    @Override
    public final Codec<CompoundTag> codec() {
        return CompoundTag.CODEC;
    }

    @Override
    public final CompoundTag state() {
        // The server save includes every variable, unlike clientState, and is stamped with the
        // current data version.
        final CompoundTag data = variables.save(false);
        data.putInt(DATA_VERSION, checkedDataVersion());
        return data;
    }

    @Override
    public final CompoundTag clientState() {
        return variables.save(true);
    }

    @Override
    public final Map<String, Object> variableDefaults() {
        return variables.clientDefaults();
    }

    @Override
    public final Object variable(String name) {
        return variables.clientValue(name);
    }

    @Override
    public final Optional<PortableVariable<?>> portableVariable(String name) {
        return variables.portableVariable(name);
    }

    @Override
    public final boolean syncsToClient() {
        return true;
    }

    @Override
    public final void restore(CompoundTag data) {
        // A tag without the version key reads as 0 through CompoundTag.getInt, so unversioned data
        // is treated as version 0.
        final int fromVersion = data.getInt(DATA_VERSION);
        final int targetVersion = checkedDataVersion();
        // Working on copies leaves the caller's tag untouched. Because migrateState gets its own
        // copy, a migration that edits its input and then throws still falls back to the
        // unmodified fields. Example: saved 1 and target 3 calls migrateState(1, ...) once, and
        // the subclass must cover every step up to 3.
        CompoundTag restored = data.copy();
        if (fromVersion < targetVersion) {
            try {
                // A null migration result becomes an exception and goes through the same fallback.
                restored = Objects.requireNonNull(migrateState(fromVersion, restored.copy()));
            } catch (RuntimeException failure) {
                // Fall back to the unmigrated data; unknown fields decode to defaults.
                LOGGER.warn(
                        "Machine {} processor {} failed migration from version {} to {}; decoding original fields with defaults. Raw data: {}",
                        machineIdentity(), key, fromVersion, targetVersion, data, failure
                );
            }
        } else if (fromVersion > targetVersion) {
            LOGGER.warn(
                    "Machine {} processor {} has newer saved version {} than {}; decoding fields with defaults. Raw data: {}",
                    machineIdentity(), key, fromVersion, targetVersion, data
            );
        }
        // Each variable that fails to decode is reported through invalidState.
        variables.load(restored, false, failure -> invalidState(failure, false));
    }

    @Override
    public final void restoreOnClient(CompoundTag data) {
        variables.load(data, true, failure -> invalidState(failure, true));
    }

    /**
     * Override this to raise the saved format. A negative value makes checkedDataVersion throw
     * whenever state or restore runs.
     */
    protected int dataVersion() {
        return 0;
    }

    /**
     * Receives a copy of a saved tag whose version is older than dataVersion() and must return
     * non-null data.
     */
    protected CompoundTag migrateState(int fromVersion, CompoundTag data) {
        return data;
    }

    /**
     * The default only logs; an override decides what else happens for a variable that could not
     * be decoded.
     */
    protected void invalidState(ProcessorState.DecodeFailure failure, boolean client) {
        LOGGER.warn(
                "Machine {} processor {} variable {} rejected {} data {}; using its initial value: {}",
                machineIdentity(), key, failure.variable(), client ? "client" : "saved", failure.raw(), failure.message()
        );
    }

    private int checkedDataVersion() {
        final int version = dataVersion();
        if (version < 0) throw new IllegalArgumentException("Processor data version must be non-negative");
        return version;
    }

    /**
     * Before initialize this falls back to the class name, so log lines from restore still
     * identify the processor.
     */
    private String machineIdentity() {
        return machine == null
                ? getClass().getName()
                : String.valueOf(BuiltInRegistries.BLOCK.getKey(machine.blockState().getBlock())) + " at " + machine.position();
    }

    public final void refreshDerived() {
        variables.refreshDerived();
    }

    @Override
    public final boolean paused() {
        return variables.get(paused);
    }

    @Override
    public final void setPaused(boolean value) {
        variables.update(() -> variables.set(paused, value));
    }

    @Override
    public final boolean processing() {
        // True only when the processor is not paused, not held, and its stored status is RUNNING.
        return !paused() && !variables.get(held) && variables.get(status).equals(ProcessState.RUNNING.name());
    }

    @Override
    public final ProcessState executionStatus() {
        // Paused takes precedence over held, and held over the stored status.
        return paused() ? ProcessState.PAUSED : variables.get(held) ? ProcessState.HELD
                : ProcessState.valueOf(variables.get(status));
    }

    @Override
    public final void defineVisualVariables(VisualVariables.Builder builder) {
        variables.defineVisualVariables(builder);
    }

    @Override
    public final void tick(FeatureHost host) {
        // The whole tick runs inside variables.update, like every other state change in this
        // class.
        variables.update(() -> {
            variables.set(held, false);
            // Timers advance even while paused, using the status reported before this tick's work.
            variables.advanceTimers(1, executionStatus());
            if (paused()) return;
            // Any stored status other than IDLE counts as active, and an active processor skips
            // canStart and goes straight to processWithCost. Example: a stored IDLE with canStart
            // false runs idle() and stays IDLE, while a stored STALLED retries processWithCost.
            final boolean active = !variables.get(status).equals(ProcessState.IDLE.name());
            if (!active) idle(variables, machine, 1);
            final ProcessState next = !active && !canStart(variables, machine)
                    ? ProcessState.IDLE : processWithCost();
            // The result becomes the stored status, so RUNNING or STALLED keeps the processor
            // active on the next tick.
            variables.set(status, next.name());
        });
    }

    @Override
    public final void suspended(FeatureHost host) {
        variables.update(() -> {
            // The next tick() clears held again, so it marks only the ticks spent suspended.
            variables.set(held, true);
            variables.advanceTimers(1, ProcessState.HELD);
        });
    }

    @Override
    public final boolean actionAvailable(ResourceLocation id, Player player) {
        final ProcessorAction action = actions().get(id);
        // Unknown ids, an unbound or removed machine, and a failing availability predicate all
        // report the action as unavailable.
        return action != null && machine != null && !machine.removed() && action.available().test(variables,
                new ProcessorAction.Context(machine, player));
    }

    @Override
    public final ProcessorAction.Result invoke(ResourceLocation id, Player player) {
        // Actions execute only on the server side and re-check availability first, so a
        // client-side or stale request returns unavailable without touching state.
        if (machine == null || machine.level() == null || machine.level().isClientSide() || !actionAvailable(id, player)) {
            return ProcessorAction.Result.unavailable();
        }
        // The one-element array lets the lambda passed to variables.update hand back the handler's
        // result.
        final ProcessorAction.Result[] result = {ProcessorAction.Result.unavailable()};
        variables.update(() -> result[0] = actions().get(id).handler().execute(variables,
                new ProcessorAction.Context(machine, player)));
        return result[0];
    }
}
