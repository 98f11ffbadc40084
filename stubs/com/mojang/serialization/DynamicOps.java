// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.DynamicOps: only the members MMDLib calls, written from its callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** The operations a serialized format (JSON, NBT) offers to codecs. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** Converts a value of this format into another one. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(entry -> Pair.of(entry.getKey(), entry.getValue())));
    }

    /** A map's entries by key string; an entry whose value is null reads as absent. */
    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<String, T> map = new LinkedHashMap<>();
            List<Pair<T, T>> all = entries.toList();
            // Entries are keyed only by their string form, and keys that are not strings are
            // dropped, so get never finds them. A repeated key keeps its last value here, whereas
            // DataFixerUpper's getMap returns an error for duplicate keys.
            all.forEach(entry -> getStringValue(entry.getFirst()).result().ifPresent(key -> map.put(key, entry.getSecond())));
            return new MapLike<T>() {
                @Override
                public T get(T key) {
                    return getStringValue(key).result().map(map::get).orElse(null);
                }

                @Override
                public T get(String key) {
                    return map.get(key);
                }

                @Override
                public Stream<Pair<T, T>> entries() {
                    return all.stream();
                }

                @Override
                public String toString() {
                    return "MapLike[" + input + "]";
                }
            };
        });
    }

    /** A primitive may only be written into an empty prefix. */
    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (!prefix.equals(empty()))
            return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
        return DataResult.success(value);
    }

    default DataResult<T> mergeToList(T prefix, List<T> values) {
        if (prefix.equals(empty()))
            return DataResult.success(createList(values.stream()));
        return getStream(prefix).map(existing -> {
            List<T> all = new ArrayList<>(existing.toList());
            all.addAll(values);
            return createList(all.stream());
        }).mapError(message -> "mergeToList called with not a list: " + prefix);
    }

    default DataResult<T> mergeToMap(T prefix, Map<T, T> values) {
        if (prefix.equals(empty()))
            return DataResult.success(createMap(values));
        return getMapValues(prefix).map(existing -> {
            Map<T, T> all = new LinkedHashMap<>();
            existing.forEach(entry -> all.put(entry.getFirst(), entry.getSecond()));
            all.putAll(values);
            return createMap(all);
        }).mapError(message -> "mergeToMap called with not a map: " + prefix);
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder.MapBuilder<>(this);
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElse(Stream.empty()).map(value -> convertTo(outOps, value)));
    }

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElse(Stream.empty())
                .map(entry -> Pair.of(convertTo(outOps, entry.getFirst()), convertTo(outOps, entry.getSecond()))));
    }
}
