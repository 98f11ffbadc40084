/*
 * Holds the raw JSON object and a builder produced once by the supplied factory at construction,
 * leaving subclasses to build the result in parse() and apply key names in parseKey.
 */
package zone.moddev.mc.lib.common.parsers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class ParserBase<I, B> {
    protected B builder;
    protected JsonObject baseData;

    public ParserBase(JsonObject data, BuilderGetter<B> createBuilder) {
        this.baseData = data;
        this.builder = createBuilder.run();
    }

    public abstract I parse();

    protected abstract B parseKey(String key);

    protected final boolean validateValueIsString(JsonElement element) {
        // Any non-empty primitive passes, so numbers and booleans count as strings here; JSON
        // null, arrays and objects fail.
        return element.isJsonPrimitive() && element.getAsString().length() > 0;
    }

    protected final String getAsString(JsonElement element) {
        return element.getAsString();
    }

    public interface BuilderGetter<T> {
        T run();
    }
}
