/*
 * Holds named visual values for a presentation layer to read and watch. Builders share one map;
 * component nests providers under dotted prefixes, observedBy attaches change sources, and build
 * freezes a copy. snapshot polls suppliers and checks each value's kind against its fallback, and
 * subscribe ties a callback to each entry's manual signal and its sources.
 */
package zone.moddev.mc.lib.machine.presentation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import zone.moddev.mc.lib.api.util.ChangeSignal;

public final class VisualVariables {
    private final Map<String, Entry> entries;

    public enum Kind {
        BOOLEAN,
        NUMBER,
        TEXT;

        /**
         * Null, NaN, infinities, other types and strings over 256 characters throw.
         */
        public static Kind of(Object value) {
            if (value instanceof Boolean) return BOOLEAN;
            if (value instanceof Number number && Double.isFinite(number.doubleValue())) return NUMBER;
            if (value instanceof String text && text.length() <= 256) return TEXT;
            throw new IllegalArgumentException("Invalid visual value: " + value);
        }
    }

    public static final class Builder {
        private final Map<String, Entry> entries;
        private final String prefix;
        private final List<ChangeSignal> sources;

        public Builder() {
            this(new LinkedHashMap<>(), "", List.of());
        }

        /**
         * Derived builders share this entries map, so names and the 256-entry cap span all
         * prefixes.
         */
        private Builder(Map<String, Entry> entries, String prefix, List<ChangeSignal> sources) {
            this.entries = entries;
            this.prefix = prefix;
            this.sources = sources;
        }

        /**
         * Returns a new builder rather than changing this one; only entries added through the
         * returned builder get these sources.
         */
        public Builder observedBy(ChangeSignal... sources) {
            return new Builder(entries, prefix, List.of(sources));
        }

        public Builder add(String name, Object fallback, Supplier<?> value) {
            String key = prefix + name;
            if (key.isBlank() || key.length() > 256 || !key.matches("[a-zA-Z0-9_.:/-]+"))
                throw new IllegalArgumentException("Invalid visual variable name " + key);
            if (entries.size() >= 256) throw new IllegalArgumentException("Too many visual variables");
            // The fallback is normalized here, so add("x", 1, ...) stores 1.0 and fixes the
            // entry's kind as NUMBER for later snapshot checks.
            if (entries.putIfAbsent(key, new Entry(normalize(fallback), Objects.requireNonNull(value), sources, new ChangeSignal())) != null)
                throw new IllegalArgumentException("Duplicate visual variable " + key);
            return this;
        }

        public Builder component(String name, VisualVariableProvider provider) {
            // With prefix "a." and name "b", the provider's add("c", ...) registers key "a.b.c";
            // the sub-builder keeps the current sources.
            provider.defineVisualVariables(new Builder(entries, prefix + name + ".", sources));
            return this;
        }

        public VisualVariables build() {
            return new VisualVariables(entries);
        }
    }

    private record Entry(Object fallback, Supplier<?> value, List<ChangeSignal> sources, ChangeSignal manual) {}

    /**
     * Fires only the entry's manual signal; signals shared through observedBy are not fired by
     * this call.
     */
    public void changed(String name) {
        Entry entry = entries.get(name);
        if (entry == null) throw new IllegalArgumentException("Unknown visual variable " + name);
        entry.manual().changed();
    }

    public Runnable subscribe(Set<String> names, Consumer<String> changed) {
        List<Runnable> removers = new ArrayList<>();
        for (String name : names) {
            Entry entry = entries.get(name);
            if (entry == null) throw new IllegalArgumentException("Unknown visual variable " + name);
            removers.add(entry.manual().subscribe(() -> changed.accept(name)));
            for (ChangeSignal source : entry.sources()) removers.add(source.subscribe(() -> changed.accept(name)));
        }
        // Calling the returned Runnable runs every remover, detaching the callback from each
        // manual and source signal subscribed above.
        return () -> removers.forEach(Runnable::run);
    }

    private VisualVariables(Map<String, Entry> entries) {
        // Copied so later add calls on the builder do not reach a built instance.
        this.entries = Map.copyOf(entries);
    }

    public Map<String, Object> defaults() {
        Map<String, Object> result = new LinkedHashMap<>();
        entries.forEach((name, entry) -> result.put(name, entry.fallback()));
        return Map.copyOf(result);
    }

    public Map<String, Object> snapshot(Set<String> names) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String name : names) {
            Entry entry = entries.get(name);
            if (entry == null) throw new IllegalArgumentException("Unknown visual variable " + name);
            // The supplier runs on every snapshot; a supplier returning 2 for a fallback of 0
            // passes as NUMBER, but one returning "2" throws.
            Object value = normalize(entry.value().get());
            if (Kind.of(value) != Kind.of(entry.fallback())) throw new IllegalArgumentException("Visual variable changed type: " + name);
            result.put(name, value);
        }
        return Map.copyOf(result);
    }

    // Validates the value and stores every number as a Double.
    private static Object normalize(Object value) {
        Kind.of(value);
        return value instanceof Number number ? Double.valueOf(number.doubleValue()) : value;
    }
}
