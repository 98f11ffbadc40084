/*
 * Decodes a list of event handler declarations. Each one names an event type, a Class#method
 * handler string, an ID and an optional display name. The outer codec rejects two handlers that
 * share an ID, and the record keeps an unmodifiable copy of the list.
 */
package zone.moddev.mc.lib.common.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record EventExtension(List<EventExtension.Handler> events) {
    public record Handler(String type, String handler, ResourceLocation id, String name) {
        /**
         * Rejects empty and whitespace-only strings.
         */
        private static final Codec<String> NONBLANK = Codec.STRING.validate(value ->
            value.isBlank()
                ? DataResult.error(() -> "Value must not be blank")
                : DataResult.success(value));

        private static final Codec<String> METHOD = NONBLANK.validate(value -> {
            int separator = value.indexOf('#');
            // The handler must contain exactly one '#', not as its first or last character, and no
            // whitespace. For example, "a.B#run" passes, while "#run", "a.B#", "a#b#c" and "a.B
            // #run" all fail.
            return separator > 0 && separator < value.length() - 1
                && separator == value.lastIndexOf('#')
                && value.chars().noneMatch(Character::isWhitespace)
                ? DataResult.success(value)
                : DataResult.error(() -> "Expected fully.qualified.Class#method: " + value);
        });

        /**
         * type, handler and id are required, and name defaults to an empty string.
         */
        public static final Codec<Handler> CODEC = RecordCodecBuilder.create(i -> i.group(
            NONBLANK.fieldOf("type").forGetter(Handler::type),
            METHOD.fieldOf("handler").forGetter(Handler::handler),
            ResourceLocation.CODEC.fieldOf("id").forGetter(Handler::id),
            Codec.STRING.optionalFieldOf("name", "").forGetter(Handler::name)
        ).apply(i, Handler::new));

        /**
         * Falls back to the ID's text when the name is blank, which includes the default empty
         * name.
         */
        public String label() {
            return name.isBlank() ? id.toString() : name;
        }
    }

    public static final Codec<EventExtension> CODEC = RecordCodecBuilder.<EventExtension>create(i -> i.group(
        Handler.CODEC.listOf().fieldOf("events").forGetter(EventExtension::events)
    ).apply(i, EventExtension::new)).validate(value -> {
        // IDs are compared by equality in a HashSet, and the first repeat stops validation with an
        // error naming that ID.
        HashSet<ResourceLocation> ids = new HashSet<>();
        for (Handler handler : value.events()) {
            if (!ids.add(handler.id())) {
                return DataResult.error(() -> "Duplicate event handler ID: " + handler.id());
            }
        }
        return DataResult.success(value);
    });

    /**
     * List.copyOf throws NullPointerException on a null list or a null handler entry.
     */
    public EventExtension {
        events = List.copyOf(events);
    }
}
