/*
 * Holds a machine processor's named variables, each validated by its codec, stored as a copy and
 * reached only through the Key handle returned when it is declared, plus derived variables
 * recomputed from declared dependencies. All writes run inside update batches. set and assign
 * store a copy, record the key as changed and transitively mark dependent derived keys dirty. When
 * the outermost batch ends, dirty derived keys are refreshed, the ChangeSignal of each changed key
 * fires, and then the onChange and onBatch callbacks run. Save and load move values by name as
 * NBT, decoding every value before restoring them in one batch, with separate selections for
 * client sync, full saves and the portable subset.
 */
package zone.moddev.mc.lib.machine.feature;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

import org.slf4j.Logger;

import zone.moddev.mc.lib.api.entity.EntitySnapshot;
import zone.moddev.mc.lib.api.util.ChangeSignal;
import zone.moddev.mc.lib.machine.presentation.VisualVariableProvider;
import zone.moddev.mc.lib.machine.presentation.VisualVariables;

/**
 * Typed dataflow state whose values are the single source of truth for save,
 * synchronization, derivation, dependency notification, and animation.
 */
public final class ProcessorState implements VisualVariableProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** One rejected persisted value before the state falls back to its default. */
    public record DecodeFailure(String variable, Tag raw, String message) {
        /**
         * Copies the tag so that later edits to the caller's tag cannot alter the recorded
         * failure.
         */
        public DecodeFailure {
            raw = raw.copy();
        }

        @Override
        public Tag raw() {
            // Hands out a fresh copy on each call, so callers cannot mutate the stored tag.
            return raw.copy();
        }
    }
    /** Descriptor-owned handle; callers never provide names for reads or writes. */
    public record Key<T>(String name, Codec<T> codec, T initial, UnaryOperator<T> copy, boolean visual,
            boolean synchronize) {
        /**
         * Passes the stored default through the key's copy operator on every call, so a mutable
         * default such as a component list is not handed out directly.
         */
        public T initial() {
            return copy.apply(initial);
        }
    }

    /**
     * Indexed by name in insertion order, which fixes the order used by save, load, clientDefaults
     * and visual registration.
     */
    private final Map<String, Key<?>> keys = new LinkedHashMap<>();
    private final Map<Key<?>, Object> values = new LinkedHashMap<>();
    private final Map<Key<?>, ChangeSignal> signals = new LinkedHashMap<>();
    /**
     * Keys given a different value since the last outermost batch ended; update drains this set.
     */
    private final Set<Key<?>> changed = new LinkedHashSet<>();
    /**
     * Non-derived keys that savePortable, portableDefaults, loadPortable and clearPortable act on.
     */
    private final Set<Key<?>> portable = new LinkedHashSet<>();
    /**
     * Filled by Declaration.define only when a reference was attached to the declaration.
     */
    private final Map<String, PortableVariable<?>> portableReferences = new LinkedHashMap<>();

    public Optional<PortableVariable<?>> portableVariable(String name) {
        return Optional.ofNullable(portableReferences.get(name));
    }

    private record Derived<T>(List<Key<?>> dependencies, Function<ProcessorState, T> compute) {
    }

    private final Map<Key<?>, Derived<?>> derived = new LinkedHashMap<>();
    /**
     * Derived keys whose inputs changed and must be recomputed before their value is next read or
     * the batch ends.
     */
    private final Set<Key<?>> dirty = new LinkedHashSet<>();
    /**
     * Non-null only while a derived computation runs. It lists the keys that computation may read
     * and blocks set and update meanwhile.
     */
    private Set<Key<?>> reading;
    private Runnable onChange = () -> {
    };
    // Runs after each outermost batch that changed values; told whether any of them is synchronized.
    private Consumer<Boolean> onBatch = ignored -> {
    };
    /**
     * Nesting level of update calls; set refuses to run at zero.
     */
    private int depth;
    private final List<ProcessorTimer> timers = new ArrayList<>();

    /** Creates a state-owned deterministic tick timer with a declared upper bound. */
    public ProcessorTimer timer(
            String name, int maximum, ProcessorTimer.Policy policy
    ) {
        // The timer defines its own integer key on this state, so the name must not clash with any
        // existing variable.
        var timer = new ProcessorTimer(this, name, maximum, policy);
        timers.add(timer);
        return timer;
    }

    /**
     * Timers write through set, which needs depth above zero, so this must be called inside
     * update.
     */
    void advanceTimers(int deltaTicks, Processor.ProcessState phase) {
        timers.forEach(timer -> timer.advance(deltaTicks, phase));
    }

    /** Starts declaring a value through the same validation path as {@link #define}. */
    public Declaration<Boolean> bool(String name, boolean initial) {
        return value(name, Codec.BOOL, initial, UnaryOperator.identity());
    }

    public Declaration<Integer> integer(
            String name, int minimum, int maximum, int initial
    ) {
        // intRange checks on encode as well as decode, so an initial value or a later write
        // outside minimum..maximum is rejected.
        return value(name, Codec.intRange(minimum, maximum), initial,
                UnaryOperator.identity()
        );
    }

    public Declaration<String> string(String name, String initial) {
        return value(name, Codec.STRING, initial, UnaryOperator.identity());
    }

    public Declaration<EntitySnapshot> entity(String name) {
        return value(name, EntitySnapshot.CODEC, EntitySnapshot.EMPTY,
                UnaryOperator.identity()
        );
    }

    public Declaration<List<Component>> components(
            String name, List<Component> initial
    ) {
        // Each line is mapped through Component::copy into a new list, so the stored list and the
        // lists handed out share no component objects.
        return value(name, ComponentSerialization.CODEC.listOf(), initial,
                lines -> lines.stream().<Component>map(Component::copy).toList()
        );
    }

    public <T> Declaration<T> value(
            String name, Codec<T> codec, T initial, UnaryOperator<T> copy
    ) {
        return new Declaration<>(name, codec, initial, copy);
    }

    /** Fluent builder for one state variable. */
    public final class Declaration<T> {
        private final String name;
        private final Codec<T> codec;
        private final T initial;
        private final UnaryOperator<T> copy;
        private boolean visual;
        private boolean synchronize;
        private boolean portable;
        private PortableVariable<T> reference;

        /**
         * Attaches the reference that define will register under this declaration's name.
         */
        Declaration<T> reference(PortableVariable<T> value) {
            reference = value;
            return this;
        }

        private Declaration(
                String name, Codec<T> codec, T initial, UnaryOperator<T> copy
        ) {
            this.name = name;
            this.codec = codec;
            this.copy = copy;
            // The builder keeps its own copy of the initial value.
            this.initial = copy.apply(initial);
        }

        public Declaration<T> synced() {
            synchronize = true;
            return this;
        }

        public Declaration<T> visual() {
            visual = true;
            // Visual variables are always synchronized as well.
            synchronize = true;
            return this;
        }

        public Declaration<T> portable() {
            portable = true;
            return this;
        }

        /**
         * The reference is recorded only after the key is defined, so a rejected name leaves no
         * reference entry.
         */
        public Key<T> define() {
            var key = ProcessorState.this.define(
                    name, codec, initial, copy, visual, synchronize
            );
            if (reference != null) {
                portableReferences.put(name, reference);
            }
            return portable ? ProcessorState.this.portable(key) : key;
        }

        /**
         * Derived keys are never portable, so a portable declaration throws here before anything
         * is defined.
         */
        public Key<T> derived(
                List<Key<?>> dependencies, Function<ProcessorState, T> compute
        ) {
            if (portable) {
                throw new IllegalArgumentException(
                        "Derived values cannot be portable"
                );
            }
            return derive(name, codec, copy, visual, synchronize, dependencies,
                    compute
            );
        }
    }

    public <T> Key<T> define(
            String name, Codec<T> codec, T initial, UnaryOperator<T> copy,
            boolean visual, boolean synchronize
    ) {
        // Names must be identifier-like and unique, e.g. "heat_1" is accepted and "1heat" or a
        // repeat of "heat_1" throws.
        if (!name.matches("[a-zA-Z_][a-zA-Z0-9_]*") || keys.containsKey(name)) {
            throw new IllegalArgumentException(
                    "Invalid or duplicate variable: " + name
            );
        }
        // Called only for its effect on the initial value; the returned kind is discarded.
        if (visual) {
            VisualVariables.Kind.of(initial);
        }
        // Encoding the default once means a value the codec cannot encode, such as an out-of-range
        // integer, fails before anything is registered.
        codec.encodeStart(NbtOps.INSTANCE, initial).getOrThrow();
        // The key and the values map each receive a separate copy of the initial value.
        var key = new Key<>(name, codec, copy.apply(initial), copy, visual,
                synchronize
        );
        keys.put(name, key);
        values.put(key, copy.apply(initial));
        signals.put(key, new ChangeSignal());
        return key;
    }

    /**
     * Shorthand for a variable with an identity copy that is both visual and synchronized.
     */
    public <T> Key<T> define(String name, Codec<T> codec, T initial) {
        return define(name, codec, initial, UnaryOperator.identity(), true,
                true
        );
    }

    /**
     * The dependencies must already be defined on this state, so derived variables can only read
     * earlier keys and cannot form a cycle.
     */
    public <T> Key<T> derive(
            String name, Codec<T> codec, UnaryOperator<T> copy, boolean visual,
            boolean synchronize, List<Key<?>> dependencies,
            Function<ProcessorState, T> compute
    ) {
        dependencies.forEach(this::require);
        var rule = new Derived<>(List.copyOf(dependencies),
                Objects.requireNonNull(compute)
        );
        // The first value is computed before the rule is stored, so it uses the dependencies'
        // current values.
        var key = define(name, codec, evaluate(rule), copy, visual, synchronize);
        derived.put(key, rule);
        return key;
    }

    /**
     * Saves and restores the outer read scope, so a nested refresh triggered by reading another
     * dirty derived key leaves the caller's scope intact.
     */
    private <T> T evaluate(Derived<T> rule) {
        var previous = reading;
        reading = Set.copyOf(rule.dependencies());
        try {
            return rule.compute().apply(this);
        } finally {
            reading = previous;
        }
    }

    /**
     * The key leaves dirty only after evaluation succeeds, so a computation that throws stays
     * dirty. The assign call may then dirty keys that depend on this one.
     */
    @SuppressWarnings("unchecked")
    private <T> void refresh(Key<T> key) {
        if (dirty.contains(key)) {
            var derivedValue = evaluate((Derived<T>) derived.get(key));
            dirty.remove(key);
            assign(key, derivedValue);
        }
    }

    /** Recomputes every derived value in one batch. */
    public void refreshDerived() {
        // Marking every derived key dirty inside a batch makes the outermost batch end recompute
        // them all and signal those whose value changed.
        update(() -> dirty.addAll(derived.keySet()));
    }

    /**
     * Registering the same key twice has no further effect because portable is a set.
     */
    public <T> Key<T> portable(Key<T> key) {
        require(key);
        if (derived.containsKey(key)) {
            throw new IllegalArgumentException(
                    "Derived variables cannot own portable data"
            );
        }
        portable.add(key);
        return key;
    }

    public CompoundTag savePortable() {
        var tag = new CompoundTag();
        portable.forEach(key -> save(tag, key));
        return tag;
    }

    /** Encodes the initial value of every portable variable. */
    public CompoundTag portableDefaults() {
        var tag = new CompoundTag();
        portable.forEach(key -> saveInitial(tag, key));
        return tag;
    }

    private <T> void saveInitial(CompoundTag tag, Key<T> key) {
        tag.put(key.name(),
                key.codec().encodeStart(NbtOps.INSTANCE, key.initial()).getOrThrow()
        );
    }

    /** Decodes every portable value before atomically restoring any of them. */
    public void loadPortable(CompoundTag tag) {
        // A missing or unparseable entry falls back to the initial value without being reported.
        // All values are restored in one batch, so listeners see a single notification.
        var decoded = new LinkedHashMap<Key<?>, Object>();
        for (var key : portable) {
            decoded.put(key, portableValue(tag, key));
        }
        update(() -> decoded.forEach(this::restore));
    }

    private <T> T portableValue(CompoundTag tag, Key<T> key) {
        return tag.contains(key.name())
                ? key.codec()
                .parse(NbtOps.INSTANCE, tag.get(key.name()))
                .result()
                .orElse(key.initial()) : key.initial();
    }

    /**
     * Resets every portable value to its default in one batch.
     */
    public void clearPortable() {
        update(
                () -> portable.forEach(key -> restore(key, key.initial()))
        );
    }

    /**
     * Compares the stored values directly with their defaults using equals, without refreshing or
     * copying.
     */
    public boolean hasPortableContent() {
        return portable.stream().anyMatch(
                key -> !Objects.equals(values.get(key), key.initial())
        );
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        require(key);
        // Inside a derived computation only declared dependencies may be read, e.g. a rule
        // declared on [a] that reads b throws.
        if (reading != null && !reading.contains(key)) {
            throw new IllegalArgumentException(
                    "Undeclared derived dependency: " + key.name()
            );
        }
        // A dirty derived key is recomputed lazily here before its value is returned.
        refresh(key);
        // Callers get a copy through the key's copy operator, never the stored instance.
        return key.copy().apply((T) values.get(key));
    }

    @SuppressWarnings("unchecked")
    public <T> void set(Key<T> key, T value) {
        require(key);
        // Rejects writes made from within a derived computation and writes to derived keys.
        if (reading != null || derived.containsKey(key)) {
            throw new IllegalStateException("Derived variables are read-only");
        }
        if (depth == 0) {
            throw new IllegalStateException(
                    "State mutation requires a host operation"
            );
        }
        assign(key, value);
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(Key<T> key, T value) {
        // Null is refused. The stored value is a copy, so later changes to the caller's object do
        // not affect the state.
        var copy = key.copy().apply(Objects.requireNonNull(value));
        // Every write is encoded once so the codec can reject it, e.g. a value outside an
        // intRange.
        key.codec().encodeStart(NbtOps.INSTANCE, copy).getOrThrow();
        // Writing an equal value does nothing: no change is recorded, no key is invalidated and no
        // signal fires.
        if (!Objects.equals(values.get(key), copy)) {
            values.put(key, copy);
            changed.add(key);
            invalidate(key);
        }
    }

    /**
     * Marks every derived key that depends on the source dirty, then recurses from it. For a chain
     * a→b→c, setting a dirties b and then c. dirty.add returns false for keys already dirty, which
     * stops repeated visits.
     */
    private void invalidate(Key<?> source) {
        derived.forEach((key, rule) -> {
            if (rule.dependencies().contains(source) && dirty.add(key)) {
                invalidate(key);
            }
        });
    }

    private void require(Key<?> key) {
        // Lookup by name plus an identity check rejects a key from another ProcessorState even
        // when the names match.
        if (keys.get(key.name()) != key) {
            throw new IllegalArgumentException("Foreign variable key");
        }
    }

    /**
     * Replaces the previous callback rather than adding another.
     */
    public void onChange(Runnable callback) {
        onChange = Objects.requireNonNull(callback);
    }

    public void onBatch(Consumer<Boolean> callback) {
        onBatch = Objects.requireNonNull(callback);
    }

    /**
     * Batches nest. Only the outermost call refreshes derived values and publishes changes.
     */
    public void update(Runnable operation) {
        if (reading != null) {
            throw new IllegalStateException(
                    "Derived computations cannot mutate state"
            );
        }
        depth++;
        try {
            operation.run();
        } finally {
            try {
                // Refreshing dirty derived keys can add more keys to changed before the
                // notifications below run.
                if (depth == 1) {
                    derived.keySet().forEach(this::refresh);
                }
            } finally {
                // Decrementing in finally keeps depth correct even when the operation or a refresh
                // throws.
                depth--;
            }
            // This block sits inside the outer finally, so changes made before an exception are
            // still published before it propagates.
            if (depth == 0 && !changed.isEmpty()) {
                // changed is snapshotted and cleared before any callback runs, so a callback that
                // opens its own update starts a fresh batch.
                var batch = Set.copyOf(changed);
                changed.clear();
                batch.forEach(key -> signals.get(key).changed());
                onChange.run();
                // Passes true when at least one changed key is synchronized.
                onBatch.accept(batch.stream().anyMatch(Key::synchronize));
            }
        }
    }

    /**
     * A client save holds every synchronized key, derived ones included. A full save holds every
     * non-derived key. Values are read through get, which refreshes dirty derived values first.
     */
    public CompoundTag save(boolean client) {
        var tag = new CompoundTag();
        for (var key : keys.values()) {
            if (client ? key.synchronize() : !derived.containsKey(key)) {
                save(tag, key);
            }
        }
        return tag;
    }

    /** Initial values of every synchronized variable, by name. */
    public Map<String, Object> clientDefaults() {
        var defaults = new LinkedHashMap<String, Object>();
        keys.values()
                .stream()
                .filter(Key::synchronize)
                .forEach(key -> defaults.put(key.name(), key.initial()));
        return Map.copyOf(defaults);
    }

    /** Reads a synchronized variable by name. */
    public Object clientValue(String name) {
        var key = keys.get(name);
        if (key == null || !key.synchronize()) {
            throw new IllegalArgumentException(
                    "Unknown client-visible processor variable: " + name
            );
        }
        return get(key);
    }

    @SuppressWarnings("unchecked")
    private <T> void save(CompoundTag tag, Key<T> key) {
        tag.put(key.name(),
                key.codec().encodeStart(NbtOps.INSTANCE, get(key)).getOrThrow()
        );
    }

    /**
     * Logs each rejected entry and keeps its default; loading continues.
     */
    public void load(CompoundTag tag, boolean client) {
        load(tag, client, failure -> LOGGER.warn(
                "Processor variable {} rejected {} data {}; using its initial value: {}",
                failure.variable(), client ? "client" : "saved", failure.raw(),
                failure.message()
        ));
    }

    public void load(
            CompoundTag tag, boolean client, Consumer<DecodeFailure> rejected
    ) {
        // Decodes everything before restoring anything, using the same key selection as save.
        var decoded = new LinkedHashMap<Key<?>, Object>();
        for (var key : keys.values()) {
            if (client ? key.synchronize() : !derived.containsKey(key)) {
                decoded.put(key, decode(tag, key, rejected));
            }
        }
        update(() -> {
            decoded.forEach(this::restore);
            if (client) {
                // Restoring inputs dirties their derived keys. A client drops those marks so the
                // received derived values stand, while a server marks every derived key dirty
                // because none are stored and all must be recomputed.
                dirty.clear();
            } else {
                dirty.addAll(derived.keySet());
            }
        });
    }

    /**
     * A missing entry silently yields the default. A parse error or an exception thrown by the
     * codec is reported to rejected before the default is used.
     */
    private <T> T decode(
            CompoundTag tag, Key<T> key, Consumer<DecodeFailure> rejected
    ) {
        Tag raw = tag.get(key.name());
        if (raw == null) {
            return key.initial();
        }
        String problem;
        try {
            var result = key.codec().parse(NbtOps.INSTANCE, raw);
            if (result.result().isPresent()) {
                return result.result().orElseThrow();
            }
            problem = result.error().orElseThrow().message();
        } catch (RuntimeException failure) {
            // Exceptions thrown by the codec are caught and reported by their toString.
            problem = failure.toString();
        }
        rejected.accept(new DecodeFailure(key.name(), raw, problem));
        return key.initial();
    }

    @SuppressWarnings("unchecked")
    private <T> void restore(Key<T> key, Object value) {
        assign(key, (T) value);
    }

    /**
     * Each visual key is tied to its own ChangeSignal. The supplier reads the values map directly,
     * so it skips copying, dependency checks and refreshing of dirty derived values.
     */
    @Override
    public void defineVisualVariables(VisualVariables.Builder builder) {
        for (var key : keys.values()) {
            if (key.visual()) {
                builder.observedBy(signals.get(key)).add(key.name(),
                        key.initial(), () -> values.get(key)
                );
            }
        }
    }
}
