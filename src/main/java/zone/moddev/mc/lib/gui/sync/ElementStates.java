/*
 * Holds the encoded state of every synchronized field on one screen, keyed by an integer address
 * built from the element's position and the field's index. The constructor registers the fields of
 * each SynchronizedElement. sample() pulls fresh values from a server-side machine, apply() takes
 * a delta map, and set() writes one local value. Each of these stores only values that differ from
 * what is held, keeps the total within MAX_TOTAL_BYTES, and runs layoutChanged when a
 * layout-affecting field changes. Reads decode the stored bytes on demand, and immutable fields
 * cache the decoded result.
 */
package zone.moddev.mc.lib.gui.sync;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;

import zone.moddev.mc.lib.gui.model.Element;

/** Server sampling and stable storage for one screen's element states. */
public final class ElementStates implements ElementStateView {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Records which field ids have already been warned about for each machine, so each failing
     * field logs once per machine. The weak keys let discarded block entities be collected.
     */
    private static final Map<BlockEntity, Set<ResourceLocation>> WARNED =
            new WeakHashMap<>();

    /**
     * Address stride per element, and also the most fields one element may declare.
     */
    public static final int FIELDS_PER_ELEMENT = 16;
    public static final int MAX_FIELDS = 65_536;
    /**
     * Budget counts each value's bytes plus 8 per entry, as both checkBudget and sample compute
     * it.
     */
    public static final int MAX_TOTAL_BYTES = 256 * 1024;

    /**
     * Identity maps, so lookups need the exact Element and ElementSync instances; equals is not
     * used.
     */
    private final Map<Element, Map<ElementSync<?>, Field<?>>> elements = new IdentityHashMap<>();
    /**
     * Insertion order follows screen order, so snapshot, sample and sent all walk fields in the
     * same order.
     */
    private final Map<Integer, Field<?>> fields = new LinkedHashMap<>();
    private final RegistryAccess registries;
    private final Runnable layoutChanged;

    public ElementStates(List<Element> order, RegistryAccess registries, Runnable layoutChanged) {
        // 4096 elements times 16 fields gives 65,536 addresses, exactly MAX_FIELDS, all counted
        // upward from Integer.MIN_VALUE without overflow.
        if (order.size() > 4096) throw new IllegalArgumentException("Too many screen elements");
        this.registries = Objects.requireNonNull(registries);
        this.layoutChanged = Objects.requireNonNull(layoutChanged);
        for (int element = 0; element < order.size(); element++) {
            Element owner = order.get(element);
            // Non-synchronized elements still use up an index, so an address depends on the
            // element's position in order.
            if (!(owner instanceof SynchronizedElement synchronizedElement)) continue;
            List<ElementSync<?>> definitions = List.copyOf(synchronizedElement.synchronizedValues());
            if (definitions.size() > FIELDS_PER_ELEMENT) throw new IllegalArgumentException("Too many state fields for " + owner);
            IdentityHashMap<ElementSync<?>, Field<?>> owned = new IdentityHashMap<>();
            HashSet<ResourceLocation> ids = new HashSet<>();
            for (int field = 0; field < definitions.size(); field++) {
                ElementSync<?> definition = definitions.get(field);
                // Ids must be unique within one element only; different elements may reuse an id.
                if (!ids.add(definition.id())) {
                    throw new IllegalArgumentException("Duplicate element state: " + definition.id());
                }
                // Example: the element at index 2, field 3, gets Integer.MIN_VALUE + 2 * 16 + 3,
                // which is Integer.MIN_VALUE + 35.
                Field<?> value = new Field<>(owner, definition, Integer.MIN_VALUE + element * FIELDS_PER_ELEMENT + field);
                owned.put(definition, value);
                fields.put(value.address, value);
            }
            elements.put(owner, owned);
        }
        // Construction fails if the initial encodings alone exceed the budget.
        checkBudget(snapshot());
    }

    private <T> Field<T> field(Element element, ElementSync<T> definition) {
        @SuppressWarnings("unchecked")
        Field<T> field = (Field<T>) elements.getOrDefault(element, Map.of()).get(definition);
        // Both an unregistered element (empty map from getOrDefault) and an undeclared field end
        // here.
        if (field == null) throw new IllegalArgumentException("Undeclared element state: " + definition.id());
        return field;
    }

    @Override public <T> T get(Element element, ElementSync<T> definition) { return field(element, definition).read(); }
    /** Applies trusted local state and reports whether the encoded value changed. */
    public <T> boolean set(Element element, ElementSync<T> definition, T value) {
        Field<T> field = field(element, definition);
        // Encoding runs validation and the per-field byte limit before any state is touched.
        ElementStateValue encoded = definition.encode(registries, element, value);
        // Identical bytes count as no change, so nothing is stored, no callback runs, and the
        // result is false.
        if (encoded.equals(field.value)) return false;
        LinkedHashMap<Integer, ElementStateValue> candidate = new LinkedHashMap<>(snapshot());
        candidate.put(field.address, encoded);
        // The budget is checked on a copy holding the new value, so a failing write leaves the
        // stored state unchanged.
        checkBudget(candidate);
        field.value = encoded;
        if (definition.affectsLayout()) layoutChanged.run();
        return true;
    }

    public Map<Integer, ElementStateValue> snapshot() {
        LinkedHashMap<Integer, ElementStateValue> values = new LinkedHashMap<>();
        fields.forEach((address, field) -> values.put(address, field.value));
        return Map.copyOf(values);
    }

    /** Samples every field, isolating unavailable machines and failed providers. */
    public Map<Integer, ElementStateValue> sample(BlockEntity machine, Player viewer) {
        if (machine.getLevel() == null || machine.getLevel().isClientSide) {
            throw new IllegalStateException("Element state may only be sampled on the server");
        }
        LinkedHashMap<Integer, ElementStateValue> values = new LinkedHashMap<>();
        // The running total starts as if every field held its initial value, then moves by each
        // sample's size difference. Example: two fields with 4-byte initial values start at 24; a
        // 10-byte sample raises the total to 30.
        long total = fields.values().stream().mapToLong(f -> f.initial.size() + 8L).sum();
        for (Field<?> field : fields.values()) {
            ElementStateValue value = field.sample(machine, viewer);
            // A sample that would break the budget is replaced by the field's initial bytes, which
            // add no difference. Later fields are still sampled.
            if (total + value.size() - field.initial.size() > MAX_TOTAL_BYTES) {
                value = field.fallback(machine, new IllegalArgumentException(
                        "Element states exceed the screen byte budget"));
            }
            total += value.size() - field.initial.size();
            values.put(field.address, value);
        }
        // Sampled values are stored without decoding them again, and the layout callback runs at
        // most once.
        applyTrusted(values);
        return Map.copyOf(values);
    }

    /** Validates and applies a state-only delta. */
    public void apply(Map<Integer, ?> delta) {
        LinkedHashMap<Integer, ElementStateValue> accepted = new LinkedHashMap<>();
        delta.forEach((address, raw) -> {
            Field<?> field = fields.get(address);
            // Addresses this screen does not know are skipped silently.
            if (field == null) return;
            // A wrong value type for a known address aborts the whole delta before anything is
            // stored.
            if (!(raw instanceof ElementStateValue value)) {
                throw new IllegalArgumentException("Invalid element state envelope");
            }
            // Decoding checks size, codec, trailing bytes and the validator; any failure throws
            // and nothing from the delta is applied.
            field.validate(value);
            accepted.put(address, value);
        });
        LinkedHashMap<Integer, ElementStateValue> candidate = new LinkedHashMap<>(snapshot());
        candidate.putAll(accepted);
        // Accepted values are merged into a copy of the current state first, so the delta is
        // applied in full or not at all.
        checkBudget(candidate);
        applyTrusted(accepted);
    }

    private void applyTrusted(Map<Integer, ElementStateValue> values) {
        boolean layout = false;
        for (Map.Entry<Integer, ElementStateValue> entry : values.entrySet()) {
            // Keys must be registered addresses; both callers pass only those.
            Field<?> field = fields.get(entry.getKey());
            if (!entry.getValue().equals(field.value)) {
                field.value = entry.getValue();
                layout |= field.definition.affectsLayout();
            }
        }
        // Run after the loop, so several layout-affecting changes in one batch trigger a single
        // callback.
        if (layout) layoutChanged.run();
    }

    /** Maps each field to its received value, or to its initial value when none was received. */
    public Map<Integer, ElementStateValue> sent(Map<Integer, Object> menuValues) {
        LinkedHashMap<Integer, ElementStateValue> values = new LinkedHashMap<>();
        fields.forEach((address, field) -> {
            Object value = menuValues.get(address);
            // Missing entries and entries of another type fall back to the initial value;
            // addresses in menuValues that match no field are ignored, because iteration runs over
            // fields.
            values.put(address, value instanceof ElementStateValue encoded ? encoded : field.initial);
        });
        return Map.copyOf(values);
    }

    public static void checkBudget(Map<Integer, ElementStateValue> values) {
        if (values.size() > MAX_FIELDS) throw new IllegalArgumentException("Too many element state values");
        long bytes = 0;
        // Each entry costs its byte length plus 8. Example: 100 values of 10 bytes each total
        // 1,800.
        for (ElementStateValue value : values.values()) bytes += value.size() + 8L;
        if (bytes > MAX_TOTAL_BYTES) throw new IllegalArgumentException("Element states exceed the screen byte budget");
    }

    /**
     * Per-field record of the address, the initial encoding, the currently stored bytes and, for
     * immutable definitions, caches of the last sample and its decoded form.
     */
    private final class Field<T> {
        final Element element;
        final ElementSync<T> definition;
        final int address;
        final ElementStateValue initial;
        /**
         * Current stored encoding, replaced only by set and applyTrusted.
         */
        ElementStateValue value;
        T lastSample;
        /**
         * lastSample and lastEncoded let an equal repeated sample skip encoding; decoded and
         * decodedFrom let read skip decoding.
         */
        ElementStateValue lastEncoded;
        T decoded;
        ElementStateValue decodedFrom;

        Field(Element element, ElementSync<T> definition, int address) {
            this.element = element;
            this.definition = definition;
            this.address = address;
            // The initial value is encoded once here; an invalid or oversized initial value makes
            // the ElementStates constructor throw.
            this.initial = definition.encode(ElementStates.this.registries, element,
                    definition.initial(element));
            this.value = initial;
        }

        T read() {
            // The cache hit tests the stored value by reference, so a new but byte-equal value is
            // decoded again.
            if (definition.immutable() && decodedFrom == value) return decoded;
            T result = definition.decode(ElementStates.this.registries, element, value);
            if (definition.immutable()) { decoded = result; decodedFrom = value; }
            return result;
        }

        ElementStateValue sample(BlockEntity machine, Player viewer) {
            try {
                // The previous-value supplier decodes the stored state only when the sampler
                // actually asks for it.
                T sampled = definition.sample(new ElementSync.Source(element, machine, viewer), this::read);
                // For immutable fields, a sample equal to the last one returns the last encoding
                // unchanged.
                if (definition.immutable() && lastEncoded != null && Objects.equals(lastSample, sampled)) {
                    return lastEncoded;
                }
                T fallback = sampled;
                ElementStateValue encoded;
                try { encoded = definition.encode(ElementStates.this.registries, element, sampled); }
                catch (RuntimeException encodeFailure) {
                    encoded = fallback(machine, encodeFailure);
                    // When encoding fails, the initial bytes are used and the cache records the
                    // initial value, so read agrees with those bytes.
                    fallback = definition.initial(element);
                }
                if (definition.immutable()) {
                    lastSample = sampled;
                    lastEncoded = encoded;
                    decoded = fallback;
                    decodedFrom = encoded;
                }
                return encoded;
            } catch (RuntimeException failure) {
                // Failures from the sampler, the validator or the initial function all yield the
                // initial bytes.
                return fallback(machine, failure);
            }
        }

        ElementStateValue fallback(BlockEntity machine, RuntimeException failure) {
            boolean first;
            // WARNED is one static WeakHashMap shared by all instances, so access is synchronized
            // on it.
            synchronized (WARNED) {
                first = WARNED.computeIfAbsent(machine, ignored -> new HashSet<>())
                        .add(definition.id());
            }
            if (first) {
                LOGGER.warn("Machine {} at {} could not sample element state {}; using its default: {}",
                        machine.getBlockState(), machine.getBlockPos(), definition.id(), failure.toString());
            }
            return initial;
        }

        /**
         * Decodes and discards the result; this serves only to throw when a candidate is invalid.
         */
        void validate(ElementStateValue candidate) { definition.decode(registries, element, candidate); }
    }
}
