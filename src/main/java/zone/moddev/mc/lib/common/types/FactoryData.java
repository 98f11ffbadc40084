/*
 * Wraps a factory's JSON so callers cannot change it: the constructor stores a deep copy, and
 * json() hands out a fresh deep copy on each call. CODEC lets it appear inside codec-read data.
 * overlay merges two objects, and decode parses the stored JSON into a typed value with a given
 * codec.
 */
package zone.moddev.mc.lib.common.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.Objects;

/** An immutable copy of a factory's JSON data. */
public final class FactoryData {
    public static final FactoryData EMPTY = new FactoryData(new JsonObject());
    /**
     * PASSTHROUGH accepts any input, and the input is converted to a JsonElement whatever format
     * it came from.
     */
    public static final Codec<FactoryData> CODEC = Codec.PASSTHROUGH.xmap(
            dynamic -> new FactoryData(dynamic.convert(JsonOps.INSTANCE).getValue()),
            data -> new Dynamic<>(JsonOps.INSTANCE, data.json()));

    private final JsonElement value;

    public FactoryData(JsonElement value) { this.value = Objects.requireNonNull(value).deepCopy(); }

    public JsonElement json() { return value.deepCopy(); }

    /** Overlays object data, with the overriding values winning. */
    public FactoryData overlay(FactoryData overrides) {
        if (!value.isJsonObject() || !overrides.value.isJsonObject()) {
            throw new IllegalArgumentException("Only object factory_data can be merged");
        }
        JsonObject result = value.deepCopy().getAsJsonObject();
        // The merge is shallow: a top-level key in overrides replaces the whole value. For
        // example, {"a":{"x":1},"b":2} overlaid with {"a":{"y":3}} gives {"a":{"y":3},"b":2}.
        overrides.value.getAsJsonObject().entrySet().forEach(entry -> result.add(entry.getKey(), entry.getValue()));
        return new FactoryData(result);
    }

    public <S> DataResult<S> decode(Codec<S> codec) {
        return decode(codec, JsonOps.INSTANCE);
    }

    public <S> DataResult<S> decode(Codec<S> codec, DynamicOps<JsonElement> ops) {
        return codec.parse(ops, json());
    }

    @Override
    public boolean equals(Object other) {
        // Compares the JSON trees by Gson's structural equality, which matches hashCode.
        return other instanceof FactoryData data && value.equals(data.value);
    }

    @Override
    public int hashCode() { return value.hashCode(); }
}
