// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.RecordBuilder: only the members MMDLib calls, written from its callers.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the fields a map codec encodes, with any errors, then merges them into a prefix. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    DataResult<T> build(T prefix);

    /** Keeps the error (if any) of a result that belongs to this record. */
    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(DataResult.success(ops().createString(key)), value);
    }

    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> entries = new LinkedHashMap<>();
        private DataResult<Boolean> status = DataResult.success(true);

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            DataResult<Boolean> entry = key.apply2((k, v) -> {
                entries.put(k, v);
                return true;
            }, value);
            status = status.apply2((a, b) -> true, entry);
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            status = status.apply2((a, b) -> true, result.map(value -> true));
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            // Entries and errors stay after build here; DataFixerUpper's builder starts empty
            // again after each build.
            DataResult<T> merged = ops.mergeToMap(prefix, entries);
            return status.isSuccess() ? merged : status.apply2((ignored, value) -> value, merged);
        }
    }
}
