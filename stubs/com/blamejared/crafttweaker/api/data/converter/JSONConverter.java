// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.converter.JSONConverter: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data.converter;

import com.blamejared.crafttweaker.api.data.BoolData;
import com.blamejared.crafttweaker.api.data.DoubleData;
import com.blamejared.crafttweaker.api.data.EmptyData;
import com.blamejared.crafttweaker.api.data.IData;
import com.blamejared.crafttweaker.api.data.IntData;
import com.blamejared.crafttweaker.api.data.ListData;
import com.blamejared.crafttweaker.api.data.LongData;
import com.blamejared.crafttweaker.api.data.MapData;
import com.blamejared.crafttweaker.api.data.StringData;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Gson JSON to script data: objects become maps, arrays lists, whole numbers int or long, others double. */
public final class JSONConverter {
    private JSONConverter() {
    }

    public static IData convert(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return EmptyData.INSTANCE;
        }
        if (json.isJsonObject()) {
            Map<String, IData> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), convert(entry.getValue())));
            return new MapData(map);
        }
        if (json.isJsonArray()) {
            List<IData> list = new ArrayList<>();
            json.getAsJsonArray().forEach(element -> list.add(convert(element)));
            return new ListData(list);
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return new BoolData(primitive.getAsBoolean());
        }
        if (primitive.isString()) {
            return new StringData(primitive.getAsString());
        }
        String text = primitive.getAsString();
        if (text.contains(".") || text.contains("e") || text.contains("E")) {
            return new DoubleData(primitive.getAsDouble());
        }
        BigDecimal number = primitive.getAsBigDecimal();
        try {
            long whole = number.longValueExact();
            return whole == (int) whole ? new IntData((int) whole) : new LongData(whole);
        } catch (ArithmeticException notWhole) {
            return new DoubleData(number.doubleValue());
        }
    }
}
