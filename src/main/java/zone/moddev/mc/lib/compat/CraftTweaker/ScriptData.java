/*
 * Converts CraftTweaker IData trees into Gson JSON by visiting each node. json() hands the node to
 * the one shared visitor, whose visit method for that node's kind builds the matching JSON
 * element. Lists, arrays and maps call json() again for each child, so nesting is copied to any
 * depth. The visitor keeps no state between calls.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.data.BoolData;
import com.blamejared.crafttweaker.api.data.ByteArrayData;
import com.blamejared.crafttweaker.api.data.ByteData;
import com.blamejared.crafttweaker.api.data.DoubleData;
import com.blamejared.crafttweaker.api.data.EmptyData;
import com.blamejared.crafttweaker.api.data.FloatData;
import com.blamejared.crafttweaker.api.data.IData;
import com.blamejared.crafttweaker.api.data.IntArrayData;
import com.blamejared.crafttweaker.api.data.IntData;
import com.blamejared.crafttweaker.api.data.ListData;
import com.blamejared.crafttweaker.api.data.LongArrayData;
import com.blamejared.crafttweaker.api.data.LongData;
import com.blamejared.crafttweaker.api.data.MapData;
import com.blamejared.crafttweaker.api.data.ShortData;
import com.blamejared.crafttweaker.api.data.StringData;
import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import net.minecraft.nbt.NumericTag;

/** CraftTweaker NBT data to Gson JSON. */
final class ScriptData implements DataVisitor<JsonElement> {
    /**
     * Holds no fields, so every call to json() shares this one instance.
     */
    private static final ScriptData INSTANCE = new ScriptData();

    private ScriptData() {
    }

    /**
     * Entry point for every conversion, including the recursive ones made for child elements.
     */
    static JsonElement json(IData data) {
        return data.accept(INSTANCE);
    }

    private static JsonElement number(IData data) {
        // Reads the value through the backing NBT numeric tag, so the JSON primitive keeps the
        // tag's own number type (a ByteData of 5 stays a Byte 5, not an Integer).
        return new JsonPrimitive(((NumericTag) data.getInternal()).getAsNumber());
    }

    private static JsonElement list(List<IData> values) {
        var array = new JsonArray();
        // Children are added in the list's order; each child is converted through json(), so
        // nested lists and maps recurse.
        values.forEach(value -> array.add(json(value)));
        return array;
    }

    @Override
    public JsonElement visitBool(BoolData data) {
        // Booleans are stored as a byte, so 0 gives false and any other byte, such as 1 or -1,
        // gives true.
        return new JsonPrimitive(((NumericTag) data.getInternal()).getAsByte() != 0);
    }

    @Override
    public JsonElement visitByteArray(ByteArrayData data) {
        // A byte array becomes a JSON array of numbers; for example, bytes 1 and 2 become [1,2].
        return list(data.asList());
    }

    @Override
    public JsonElement visitByte(ByteData data) {
        return number(data);
    }

    @Override
    public JsonElement visitDouble(DoubleData data) {
        return number(data);
    }

    @Override
    public JsonElement visitFloat(FloatData data) {
        return number(data);
    }

    @Override
    public JsonElement visitIntArray(IntArrayData data) {
        return list(data.asList());
    }

    @Override
    public JsonElement visitInt(IntData data) {
        return number(data);
    }

    @Override
    public JsonElement visitList(ListData data) {
        return list(data.asList());
    }

    @Override
    public JsonElement visitLongArray(LongArrayData data) {
        return list(data.asList());
    }

    @Override
    public JsonElement visitLong(LongData data) {
        return number(data);
    }

    @Override
    public JsonElement visitMap(MapData data) {
        var object = new JsonObject();
        // Each entry keeps its key as the JSON member name, and its value is converted
        // recursively.
        data.asMap().forEach((key, value) -> object.add(key, json(value)));
        return object;
    }

    @Override
    public JsonElement visitShort(ShortData data) {
        return number(data);
    }

    @Override
    public JsonElement visitString(StringData data) {
        return new JsonPrimitive(data.getInternal().getAsString());
    }

    @Override
    public JsonElement visitEmpty(EmptyData data) {
        // Empty data maps to JSON null, not to an absent member.
        return JsonNull.INSTANCE;
    }
}
