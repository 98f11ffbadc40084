// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.JsonOps: only the members MMDLib calls, written from its callers.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.math.BigDecimal;
import java.util.stream.Stream;

/** DynamicOps over Gson's JSON tree; the empty value is JsonNull, and a null map entry counts as absent. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    /**
     * There is only the plain mode here, unlike DataFixerUpper's JsonOps, whose constructor takes
     * a compressed flag and which also offers a COMPRESSED instance.
     */
    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(entry -> object.add(entry.getFirst().getAsString(), entry.getSecond()));
        return object;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isNumber())
                return DataResult.success(primitive.getAsNumber());
            if (primitive.isBoolean())
                return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isBoolean())
                return DataResult.success(primitive.getAsBoolean());
            if (primitive.isNumber())
                return DataResult.success(primitive.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString())
            return DataResult.success(primitive.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        // A JsonNull element is streamed as JsonNull in this stub, while DataFixerUpper's JsonOps
        // turns such elements into null, as getMapValues below does for map values.
        if (input instanceof JsonArray array)
            return DataResult.success(array.asList().stream());
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject object)
            return DataResult.success(object.entrySet().stream().map(entry -> Pair.of(
                    new JsonPrimitive(entry.getKey()), entry.getValue() instanceof JsonNull ? null : entry.getValue())));
        return DataResult.error(() -> "Not a JSON object: " + input);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps instanceof JsonOps)
            return (U) input;
        if (input == null || input instanceof JsonNull)
            return outOps.empty();
        if (input instanceof JsonObject)
            return convertMap(outOps, input);
        if (input instanceof JsonArray)
            return convertList(outOps, input);
        JsonPrimitive primitive = input.getAsJsonPrimitive();
        if (primitive.isString())
            return outOps.createString(primitive.getAsString());
        if (primitive.isBoolean())
            return outOps.createBoolean(primitive.getAsBoolean());
        BigDecimal value = primitive.getAsBigDecimal();
        try {
            long whole = value.longValueExact();
            if ((byte) whole == whole)
                return outOps.createByte((byte) whole);
            if ((short) whole == whole)
                return outOps.createShort((short) whole);
            if ((int) whole == whole)
                return outOps.createInt((int) whole);
            return outOps.createLong(whole);
        } catch (ArithmeticException fraction) {
            double real = value.doubleValue();
            return (float) real == real ? outOps.createFloat((float) real) : outOps.createDouble(real);
        }
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
