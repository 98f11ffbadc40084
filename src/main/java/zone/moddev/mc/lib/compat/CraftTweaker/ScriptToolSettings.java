/*
 * Collects a tool's settings from scripts into a single Gson JSON object whose keys are fixed by
 * each setter. Tag setters parse their input and store it in normalised resource location form.
 * Numeric setters first check that the value is finite and fits a float. The durability and speed
 * methods each store a nested object built by scaled. Each setter overwrites its key, so only the
 * last call per key counts. Chainable methods return this, and json hands out a deep copy of the
 * collected data.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;

/** Builds tool settings data from scripts. */
@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/definitions/ToolSettings")
@ZenCodeType.Name("mods.mmdlib.ToolSettings")
public final class ScriptToolSettings {
    /**
     * Holds the only state. Keys are added only when a script sets them, so unset settings are
     * simply absent.
     */
    private final JsonObject data = new JsonObject();

    @ZenCodeType.Constructor
    public ScriptToolSettings() {
    }

    @ZenCodeType.Setter("mineable")
    public void setMineable(final String tag) {
        // Parsing and re-rendering normalises the tag, so "foo:bar" is stored exactly while
        // malformed text makes parse throw before anything is stored.
        this.data.addProperty("mineable", ResourceLocation.parse(tag).toString());
    }

    @ZenCodeType.Setter("fastOn")
    public void setFastOn(final String tag) {
        this.data.addProperty("fast_on", ResourceLocation.parse(tag).toString());
    }

    @ZenCodeType.Setter("attackDamage")
    public void setAttackDamage(final float value) {
        // This guard rejects NaN and infinities before they reach the JSON.
        finite(value);
        this.data.addProperty("attack_damage", value);
    }

    @ZenCodeType.Setter("attackSpeed")
    public void setAttackSpeed(final float value) {
        finite(value);
        this.data.addProperty("attack_speed", value);
    }

    @ZenCodeType.Method
    public ScriptToolSettings abilities(final String... names) {
        final JsonArray array = new JsonArray();
        // Names are validated one by one. A blank name throws before the array is stored, so a
        // failed call leaves any earlier abilities list in place.
        for (final String name : names) {
            if (name.isBlank()) {
                throw new IllegalArgumentException("Ability name must not be blank");
            }
            array.add(name);
        }
        // This replaces any earlier list instead of appending to it; calling it with no names
        // stores an empty array.
        this.data.add("abilities", array);
        return this;
    }

    @ZenCodeType.Method
    public ScriptToolSettings durability(final double factor, final int minimum, final String stat) {
        // The int minimum is checked here because scaled only forbids negatives, so a minimum of 0
        // passes for speed but not for durability.
        if (minimum < 1) throw new IllegalArgumentException("Durability minimum must be at least 1");
        this.data.add("durability", scaled(factor, minimum, stat));
        return this;
    }

    @ZenCodeType.Method
    public ScriptToolSettings speed(final double factor, final double minimum, final String stat) {
        this.data.add("speed", scaled(factor, minimum, stat));
        return this;
    }

    private static JsonObject scaled(final double factor, final double minimum, final String stat) {
        finite(factor);
        finite(minimum);
        // Both checks run before the object is built, so a bad call leaves the previous
        // "durability" or "speed" entry untouched.
        if (factor < 0 || minimum < 0) throw new IllegalArgumentException("Scale and minimum must be nonnegative");
        final JsonObject result = new JsonObject();
        result.addProperty("tool_factor", factor);
        result.addProperty("minimum", minimum);
        // An empty stat leaves the key out, while whitespace-only text such as " " is rejected
        // instead of being stored.
        if (!stat.isEmpty()) {
            if (stat.isBlank()) throw new IllegalArgumentException("Stat must be a name or empty");
            result.addProperty("stat", stat);
        }
        return result;
    }

    private static void finite(final double value) {
        // Double arguments can exceed float range, e.g. 1e39 passes isFinite but fails the
        // Float.MAX_VALUE bound, so stored values always fit a float.
        if (!Double.isFinite(value) || Math.abs(value) > Float.MAX_VALUE) {
            throw new IllegalArgumentException("Tool value must be finite and fit a float");
        }
    }

    @ZenCodeType.Method
    public ScriptToolSettings mineableTag(final ScriptBlockTagReference tag) {
        // Routes through the string setter so tag references get the same parsing and key.
        setMineable(tag.getId());
        return this;
    }

    @ZenCodeType.Method
    public ScriptToolSettings fastOnTag(final ScriptBlockTagReference tag) {
        setFastOn(tag.getId());
        return this;
    }

    JsonObject json() {
        // A copy is returned so later changes to this builder and to the returned JSON cannot
        // affect each other.
        return data.deepCopy();
    }
}
