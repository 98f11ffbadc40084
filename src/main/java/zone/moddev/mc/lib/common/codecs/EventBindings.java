/*
 * Lets JSON give event bindings under either an event key or an events key and merges them into
 * one map from event name to resource location. MAP_CODEC decodes both optional fields and fails
 * when both appear. Encoding always writes back under event.
 */
package zone.moddev.mc.lib.common.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Singular event-field shorthand that resolves into the canonical event map. */
public final class EventBindings {
    private EventBindings() {}

    /**
     * Event names that are empty or only whitespace are rejected, and values must parse as
     * resource locations.
     */
    private static final Codec<Map<String, ResourceLocation>> VALUES = Codec.unboundedMap(
        Codec.STRING.validate(name -> name.isBlank() ? DataResult.error(() -> "Blank event name")
            : DataResult.success(name)),
        ResourceLocation.CODEC
    );

    private record Fields(
        Optional<Map<String, ResourceLocation>> event,
        Optional<Map<String, ResourceLocation>> events
    ) {}

    private static final MapCodec<Fields> FIELDS = RecordCodecBuilder.mapCodec(i -> i.group(
        VALUES.optionalFieldOf("event").forGetter(Fields::event),
        VALUES.optionalFieldOf("events").forGetter(Fields::events)
    ).apply(i, Fields::new));

    /** Accepts either event or events; missing fields decode as an empty map. */
    public static final MapCodec<Map<String, ResourceLocation>> MAP_CODEC = FIELDS.flatXmap(fields -> {
        // Giving both keys fails even when one of them holds an empty map.
        if (fields.event.isPresent() && fields.events.isPresent()) {
            return DataResult.error(() -> "Use event or events, not both");
        }
        // event wins over events, and with neither key the result is an empty map. On encoding, a
        // nonempty map is written under event, and an empty map omits both keys.
        return DataResult.success(fields.event.orElseGet(() -> fields.events.orElse(Map.of())));
    }, value -> DataResult.success(new Fields(value.isEmpty() ? Optional.empty() : Optional.of(value), Optional.empty())));
}
