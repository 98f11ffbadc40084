/*
 * Collects a machine's features in a key-ordered registry and drives them. Registration through
 * add or gearboxes must finish before visual variables are bound. On the server, tick runs each
 * feature, or its suspended hook when disabled, and routes processors through the gearbox clock
 * when one is bound. Client syncs are requested through markSync and sent at most once per
 * SYNC_INTERVAL ticks. save/load and saveForClient/loadOnClient store each feature's codec state
 * under its key. condition compiles visual expressions lazily against variables built on first use
 * and caches their results.
 */
package zone.moddev.mc.lib.machine.feature;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import zone.moddev.mc.lib.api.redstone.IRedstoneOutput;
import zone.moddev.mc.lib.api.redstone.RedstoneOutput;
import zone.moddev.mc.lib.api.stats.StatsProvider;
import zone.moddev.mc.lib.machine.presentation.VisualCondition;
import zone.moddev.mc.lib.machine.presentation.VisualVariables;

/**
 * Owns a machine's features and exposes the small operations common to every machine.
 */
public final class FeatureHost implements IRedstoneOutput {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Minimum number of ticks between two throttled onSync calls.
     */
    public static final int SYNC_INTERVAL = 10;

    private final Runnable onChange;
    private final Runnable onSync;
    /**
     * Insertion order is registration order; it fixes tick order, save order, and which processor
     * the fallback lookups pick first.
     */
    private final Map<String, MachineFeature<?>> features = new LinkedHashMap<>();
    /**
     * Set by each server tick; null until the first one.
     */
    private @Nullable Level level;
    /**
     * True once any registered feature syncs to the client; markSync does nothing otherwise.
     */
    private boolean syncs;
    private boolean syncPending;
    /**
     * Starts at the interval, so the first pending sync goes out on the very next tick.
     */
    private int sinceSync = SYNC_INTERVAL;
    private ProcessorClock processorClock;
    /**
     * Validated when set, so it always names a registered Processor.
     */
    private String primaryProcessor;

    private final Map<String, Condition> conditions = new LinkedHashMap<>();
    private VisualVariables variables;
    private Supplier<VisualVariables> variableSource;

    /**
     * The clock is registered through add, so the same key and binding-order checks apply to it,
     * and it is saved like other features. Only one clock may be bound.
     */
    public FeatureHost gearboxes(IntSupplier count) {
        if (processorClock != null)
            throw new IllegalStateException("Gearboxes already bound");
        ProcessorClock clock = new ProcessorClock(count);
        add(clock);
        processorClock = clock;
        return this;
    }

    public FeatureHost(Runnable onChange) {
        this(onChange, () -> {
        });
    }

    public FeatureHost(Runnable onChange, Runnable onSync) {
        this.onChange = onChange;
        this.onSync = onSync;
    }

    public FeatureHost add(MachineFeature<?> feature) {
        if (variables != null || variableSource != null) throw new IllegalStateException("Cannot add features after binding variables");
        // putIfAbsent leaves the first registration in place when a duplicate key throws.
        if (features.putIfAbsent(feature.key(), feature) != null)
            throw new IllegalArgumentException("Duplicate machine feature " + feature.key());
        syncs |= feature.syncsToClient();
        return this;
    }

    public FeatureHost primaryProcessor(String key) {
        if (findProcessor(key).isEmpty()) throw new IllegalArgumentException("Unknown primary processor: " + key);
        primaryProcessor = key;
        return this;
    }

    /**
     * Returns empty both for unknown keys and for features that are not processors.
     */
    public Optional<Processor<?>> findProcessor(String key) {
        return features.get(key) instanceof Processor<?> p ? Optional.of(p) : Optional.empty();
    }

    public <T> List<T> contributors(Class<T> contract) {
        return features.values().stream().filter(contract::isInstance).map(contract::cast).toList();
    }

    public List<Processor<?>> allProcessors() {
        return features.values().stream().filter(Processor.class::isInstance).<Processor<?>>map(p -> (Processor<?>) p).toList();
    }

    public <T> Optional<T> findProcessor(String key, Class<T> type) {
        return findProcessor(key).filter(type::isInstance).map(type::cast);
    }

    /**
     * An empty key falls back to the primary processor, and without one to the first Processor in
     * registration order.
     */
    public Optional<Processor<?>> findProcessor(Optional<String> key) {
        key = key.or(() -> Optional.ofNullable(primaryProcessor));
        return key.isPresent() ? findProcessor(key.get()) : features.values().stream().filter(Processor.class::isInstance).<Processor<?>>map(f -> (Processor<?>) f).findFirst();
    }

    /**
     * Can be bound only once, and only before the first condition is evaluated.
     */
    public void bindVisualVariables(Supplier<VisualVariables> source) {
        if (variables != null || variableSource != null)
            throw new IllegalStateException("Visual variables already bound");
        variableSource = Objects.requireNonNull(source);
    }

    /** Caches one expression and only recomputes when a variable it reads changed. */
    private final class Condition {
        /**
         * Compiled against the variables' defaults.
         */
        final VisualCondition expression;
        boolean dirty = true;
        boolean value;

        Condition(String source) {
            expression = VisualCondition.compile(source, FeatureHost.this.variables.defaults());
            // The subscription marks the cached value stale only when a variable this expression
            // reads changes.
            FeatureHost.this.variables.subscribe(expression.variables(), changed -> dirty = true);
        }

        boolean value() {
            if (dirty) {
                // Reads only a snapshot of its own variables; the first call always evaluates
                // because dirty starts true.
                value = expression.test(FeatureHost.this.variables.snapshot(expression.variables()));
                dirty = false;
            }
            return value;
        }
    }

    /** Without bound variables, the processors' values are exposed under "processors.&lt;key&gt;". */
    public boolean condition(String expression) {
        if (variables == null) {
            if (variableSource != null) {
                // The first call fixes the variable set for good. After that, add and
                // bindVisualVariables throw.
                variables = Objects.requireNonNull(variableSource.get());
            } else {
                VisualVariables.Builder builder = new VisualVariables.Builder();
                features.values().forEach(feature -> {
                    if (feature instanceof Processor<?> processor)
                        builder.component("processors." + processor.key(), processor);
                });
                variables = builder.build();
            }
        }
        // Cached per exact expression string, so "a" and " a" compile separately.
        return conditions.computeIfAbsent(expression, Condition::new).value();
    }

    public void reset() {
        features.values().forEach(MachineFeature::reset);
    }

    public void restoreResources(HolderLookup.Provider registries) {
        features.values().forEach(feature -> feature.restoreResources(registries));
    }

    public Optional<RecipeProcessor> processor(String key) {
        return features.get(key) instanceof RecipeProcessor processor ? Optional.of(processor) : Optional.empty();
    }

    /**
     * Same fallback as findProcessor(Optional), but restricted to RecipeProcessor. A named key
     * whose feature is not a RecipeProcessor yields empty instead of falling back.
     */
    public Optional<RecipeProcessor> processor(Optional<String> key) {
        key = key.or(() -> Optional.ofNullable(primaryProcessor));
        return key.isPresent()
                ? processor(key.orElseThrow())
                : features.values().stream().filter(RecipeProcessor.class::isInstance).map(RecipeProcessor.class::cast).findFirst();
    }

    public List<StatsProvider> statisticsProviders() {
        return features.values().stream().filter(StatsProvider.class::isInstance).map(StatsProvider.class::cast).toList();
    }

    public List<RecipeProcessor> processors() {
        return features.values().stream().filter(RecipeProcessor.class::isInstance).map(RecipeProcessor.class::cast).toList();
    }

    public boolean setProcessorPaused(String key, boolean paused) {
        Processor<?> processor = findProcessor(key).orElse(null);
        // Returns false for unknown keys and for no-op requests, so callers can tell whether
        // anything changed.
        if (processor == null || processor.paused() == paused) return false;
        processor.setPaused(paused);
        onChange.run();
        // Syncs immediately rather than through the throttled markSync path.
        if (processor.syncsToClient()) onSync.run();
        return true;
    }

    public void tick(Level level) {
        tick(level, true);
    }

    public void tick(Level level, boolean enabled) {
        // Features run only on the server, so level() is available only after a server-side tick.
        if (level.isClientSide()) return;
        this.level = level;
        for (MachineFeature<?> feature : features.values()) {
            if (enabled) {
                // With gearboxes bound, processors tick through the clock instead of ticking
                // themselves.
                if (processorClock != null && feature instanceof Processor<?> processor) {
                    processorClock.tick(processor, this);
                } else {
                    feature.tick(this);
                }
            } else {
                feature.suspended(this);
            }
        }
        // The counter stops at the interval; a sync sent on tick t makes the next one wait until
        // tick t+10.
        if (sinceSync < SYNC_INTERVAL) sinceSync++;
        if (syncPending && sinceSync >= SYNC_INTERVAL) {
            syncPending = false;
            sinceSync = 0;
            onSync.run();
        }
    }

    @Override
    public List<RedstoneOutput> redstoneOutputs() {
        ArrayList<RedstoneOutput> outputs = new ArrayList<>();
        for (MachineFeature<?> feature : features.values()) {
            if (feature instanceof IRedstoneOutput provider) outputs.addAll(provider.redstoneOutputs());
        }
        // Outputs are gathered in feature order and returned as an unmodifiable copy.
        return List.copyOf(outputs);
    }

    public Level level() {
        if (level == null) throw new IllegalStateException("Not ticking");
        return level;
    }

    public void markChanged() {
        onChange.run();
    }

    public void markSync() {
        // Only flags the sync; the next tick sends it once the interval allows.
        if (syncs) syncPending = true;
    }

    public <T> T save(DynamicOps<T> ops) {
        LinkedHashMap<T, T> map = new LinkedHashMap<>();
        for (MachineFeature<?> feature : features.values()) {
            T encoded = encode(ops, feature, false);
            // Features whose state fails to encode are logged and left out rather than aborting
            // the save.
            if (encoded != null) map.put(ops.createString(feature.key()), encoded);
        }
        return ops.createMap(map);
    }

    public <T> void load(DynamicOps<T> ops, T data) {
        MapLike<T> map = ops.getMap(data).result().orElse(null);
        // Data that is not a map is ignored, and features missing from it keep their current
        // state.
        if (map == null) return;
        for (MachineFeature<?> feature : features.values()) {
            T saved = map.get(feature.key());
            if (saved != null) decode(ops, feature, saved);
        }
    }

    public <T> T saveForClient(DynamicOps<T> ops) {
        LinkedHashMap<T, T> map = new LinkedHashMap<>();
        for (MachineFeature<?> feature : features.values()) {
            // Non-syncing features are skipped, and syncing ones encode clientState instead of
            // state.
            if (!feature.syncsToClient()) continue;
            T encoded = encode(ops, feature, true);
            if (encoded != null) map.put(ops.createString(feature.key()), encoded);
        }
        return ops.createMap(map);
    }

    public <T> void loadOnClient(DynamicOps<T> ops, T data) {
        MapLike<T> map = ops.getMap(data).result().orElse(null);
        if (map == null) return;
        for (MachineFeature<?> feature : features.values()) {
            // Only syncing features read client data, and they apply it through restoreOnClient.
            T saved = feature.syncsToClient() ? map.get(feature.key()) : null;
            if (saved != null) decodeOnClient(ops, feature, saved);
        }
    }

    private static <T, S> @Nullable T encode(DynamicOps<T> ops, MachineFeature<S> feature, boolean client) {
        DataResult<T> result = feature.codec().encodeStart(ops, client ? feature.clientState() : feature.state());
        result.error().ifPresent(error -> LOGGER.error("Machine feature {} could not be saved: {}", feature.key(), error.message()));
        return result.result().orElse(null);
    }

    private static <T, S> void decode(DynamicOps<T> ops, MachineFeature<S> feature, T saved) {
        DataResult<S> result = feature.codec().parse(ops, saved);
        // A parse error leaves the feature's current state untouched and is logged.
        result.result().ifPresent(feature::restore);
        result.error().ifPresent(error -> logBad(feature, error.message()));
    }

    private static <T, S> void decodeOnClient(DynamicOps<T> ops, MachineFeature<S> feature, T saved) {
        DataResult<S> result = feature.codec().parse(ops, saved);
        result.result().ifPresent(feature::restoreOnClient);
        result.error().ifPresent(error -> logBad(feature, error.message()));
    }

    private static void logBad(MachineFeature<?> feature, String message) {
        LOGGER.error("Machine feature {} has bad saved data, keeping its state: {}", feature.key(), message);
    }
}
