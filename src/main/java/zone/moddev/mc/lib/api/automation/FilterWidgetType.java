/*
 * Keeps a static registry of typed widget families keyed by id. encode turns an action value into
 * JSON text through the family's codec. dispatch parses that text back and tests the apply
 * predicate against a configuration tag.
 */
package zone.moddev.mc.lib.api.automation;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Typed widget family; edits carry a canonical JSON action string decoded by its codec. */
public record FilterWidgetType<T>(ResourceLocation id, Codec<T> action,
                                  BiPredicate<CompoundTag, T> apply) {
    /**
     * Shared global state; only register writes it, under the class lock.
     */
    private static final Map<ResourceLocation, FilterWidgetType<?>> TYPES = new HashMap<>();

    public FilterWidgetType { Objects.requireNonNull(id); Objects.requireNonNull(action); Objects.requireNonNull(apply); }

    /** Registers a widget family; ids must be unique. */
    public static synchronized <T> FilterWidgetType<T> register(ResourceLocation id, Codec<T> codec,
                                                                  BiPredicate<CompoundTag, T> apply) {
        var type = new FilterWidgetType<>(id, codec, apply);
        // A duplicate id throws, and the first registration stays.
        if (TYPES.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Duplicate filter widget: " + id);
        return type;
    }

    public String encode(T value) {
        String encoded = action.encodeStart(JsonOps.INSTANCE, value).getOrThrow().toString();
        // The 256-char cap matches dispatch, so anything encoded here can also be dispatched.
        if (encoded.length() > 256) throw new IllegalArgumentException("Filter action too large");
        return encoded;
    }

    public boolean dispatch(CompoundTag candidate, String encoded) {
        if (encoded.length() > 256) return false;
        try {
            // Malformed JSON throws and is caught below, a codec mismatch yields an empty result,
            // and both cases return false.
            var decoded = action.parse(JsonOps.INSTANCE, JsonParser.parseString(encoded)).result();
            return decoded.isPresent() && apply.test(candidate, decoded.get());
        } catch (RuntimeException malformed) { return false; }
    }
}
