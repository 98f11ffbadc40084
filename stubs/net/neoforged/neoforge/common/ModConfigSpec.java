// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/** A config specification: named values with defaults and validation, grouped by path. */
public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    /** The defined values by dotted path. */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalStateException("Attempted to pop an empty path");
            currentPath.removeLast();
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max)
                throw new IllegalArgumentException("Default " + defaultValue + " outside [" + min + ", " + max + "] for " + path);
            return add(new IntValue(fullPath(path), defaultValue, value -> value instanceof Integer i && i >= min && i <= max, comment));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                      Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(fullPath(path), List.copyOf(defaultValue),
                    value -> value instanceof List<?> list && list.stream().allMatch(elementValidator), comment));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unclosed config path " + currentPath);
            return new ModConfigSpec(values);
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.putIfAbsent(String.join(".", value.getPath()), value) != null)
                throw new IllegalArgumentException("Duplicate config value " + value.getPath());
            comment = new String[0];
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;

        /**
         * This stub drops the comment argument, so no comment reaches a config file, while
         * NeoForge keeps it in the spec and writes it out with the value.
         */
        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, String[] comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        public List<String> getPath() { return path; }
        public T getDefault() { return defaultValue; }

        @Override
        public T get() { return value; }

        /** Sets the value; values the spec does not accept are refused. */
        public void set(T value) {
            if (!validator.test(value)) throw new IllegalArgumentException("Invalid value for " + path + ": " + value);
            this.value = value;
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(List<String> path, int defaultValue, Predicate<Object> validator, String[] comment) {
            super(path, defaultValue, validator, comment);
        }

        @Override
        public int getAsInt() { return get(); }
    }
}
