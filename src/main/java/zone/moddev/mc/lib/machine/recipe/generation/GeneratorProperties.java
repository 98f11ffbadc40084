/*
 * Holds one generator's settings as an immutable string map, tagged with the source name and line
 * they came from, and parses them on demand. Typed getters look up a key, treat an absent key as
 * the fallback and a present one as mandatory, and reject blank, unparsable or out-of-range text
 * through error(), so each failure reports where the setting was written.
 */
package zone.moddev.mc.lib.machine.recipe.generation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import zone.moddev.mc.lib.gui.load.ScreenException;

public record GeneratorProperties(Map<String, String> values, String source, int line) {
    /**
     * Map.copyOf rejects null keys and values, and its iteration order is unspecified, so
     * requireOnly may report any one of several unknown names.
     */
    public GeneratorProperties { values = Map.copyOf(values); }
    public void requireOnly(String... names) {
        Set<String> allowed = Set.of(names);
        for (String name : values.keySet()) if (!allowed.contains(name)) throw error("Unknown generator property " + name);
    }
    public GeneratorProperties without(String... names) {
        var next = new LinkedHashMap<>(values); for (String name : names) next.remove(name); return new GeneratorProperties(next, source, line);
    }
    /**
     * A key mapped to blank text counts as missing, so string() with a present but blank key
     * throws rather than returning the fallback.
     */
    public String requiredString(String name) { String v = values.get(name); if (v != null && !v.isBlank()) return v; throw error("Missing generator property " + name); }
    public String string(String name, String fallback) { return values.containsKey(name) ? requiredString(name) : fallback; }
    /**
     * Callers pass int bounds, so the long checked against them always fits and the cast cannot
     * truncate.
     */
    public int requiredInt(String name, int min, int max) { return (int)requiredLong(name, min, max); }
    public int integer(String name, int fallback, int min, int max) { return values.containsKey(name) ? requiredInt(name,min,max) : fallback; }
    public long longValue(String name, long fallback, long min, long max) { return values.containsKey(name) ? requiredLong(name,min,max) : fallback; }
    /**
     * NaN and infinities fail isFinite, and parse failures fall through to the same range error.
     */
    public double decimal(String name, double fallback, double min, double max) { if (!values.containsKey(name)) return fallback; try { double v = Double.parseDouble(requiredString(name)); if (Double.isFinite(v) && v >= min && v <= max) return v; } catch (NumberFormatException ignored) {} throw error(name+" must be finite and in "+min+".."+max); }
    /**
     * For example, time = "abc" with bounds 1..2147483647 fails parsing and throws "time must be
     * in 1..2147483647".
     */
    public long requiredLong(String name, long min, long max) { try { long v = Long.parseLong(requiredString(name)); if (v >= min && v <= max) return v; } catch (NumberFormatException ignored) {} throw error(name+" must be in "+min+".."+max); }
    /**
     * The return type compiles only because ScreenException is an IllegalArgumentException;
     * callers throw the result themselves.
     */
    public IllegalArgumentException error(String message) {
        return new ScreenException(source, line, message);
    }
}
