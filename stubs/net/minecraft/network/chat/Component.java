// Stand-in for Minecraft's net.minecraft.network.chat.Component: only the members MMDLib calls, written from its callers.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Styled text: its own contents followed by its siblings. */
public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = getContents().visit(consumer, style);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    /** Reads and writes components as JSON text. */
    final class Serializer {
        private Serializer() {
        }

        /**
         * The registries argument is ignored here, unlike Minecraft, which encodes through the
         * component codec with a registry-aware JsonOps.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return serialize(component).toString();
        }

        public static @Nullable MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : deserialize(element);
        }

        static JsonElement serialize(Component component) {
            Style style = component.getStyle();
            if (component.getContents() instanceof PlainTextContents plain && style.isEmpty() && component.getSiblings().isEmpty())
                return new JsonPrimitive(plain.text());
            JsonObject json = new JsonObject();
            switch (component.getContents()) {
                case PlainTextContents plain -> json.addProperty("text", plain.text());
                case TranslatableContents translatable -> {
                    json.addProperty("translate", translatable.getKey());
                    if (translatable.getFallback() != null) json.addProperty("fallback", translatable.getFallback());
                    if (translatable.getArgs().length > 0) {
                        JsonArray with = new JsonArray();
                        for (Object arg : translatable.getArgs()) {
                            with.add(arg instanceof Component argument ? serialize(argument)
                                    : arg instanceof Number number ? new JsonPrimitive(number)
                                    : arg instanceof Boolean bool ? new JsonPrimitive(bool)
                                    : new JsonPrimitive(String.valueOf(arg)));
                        }
                        json.add("with", with);
                    }
                }
                // Contents other than plain text and translations throw here, unlike Minecraft,
                // which also writes keybind, score, selector and NBT contents.
                default -> throw new IllegalArgumentException("Unknown component contents " + component.getContents());
            }
            // Only the color and five flags are written, and a flag only when true. Minecraft also
            // writes an explicit false, plus click, hover, insertion and font.
            if (style.color() != null) json.addProperty("color", colorName(style.color()));
            if (style.isBold()) json.addProperty("bold", true);
            if (style.isItalic()) json.addProperty("italic", true);
            if (style.isUnderlined()) json.addProperty("underlined", true);
            if (style.isStrikethrough()) json.addProperty("strikethrough", true);
            if (style.isObfuscated()) json.addProperty("obfuscated", true);
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                component.getSiblings().forEach(sibling -> extra.add(serialize(sibling)));
                json.add("extra", extra);
            }
            return json;
        }

        static MutableComponent deserialize(JsonElement json) {
            if (json.isJsonPrimitive()) return literal(json.getAsString());
            if (json.isJsonArray()) {
                JsonArray array = json.getAsJsonArray();
                if (array.isEmpty()) throw new JsonParseException("Unexpected empty array of components");
                MutableComponent result = deserialize(array.get(0));
                for (int i = 1; i < array.size(); i++) result.append(deserialize(array.get(i)));
                return result;
            }
            if (!json.isJsonObject()) throw new JsonParseException("Don't know how to turn " + json + " into a Component");
            JsonObject object = json.getAsJsonObject();
            MutableComponent result;
            if (object.has("text")) {
                result = literal(object.get("text").getAsString());
            } else if (object.has("translate")) {
                String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
                Object[] args = new Object[0];
                if (object.has("with")) {
                    JsonArray with = object.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement arg = with.get(i);
                        args[i] = !arg.isJsonPrimitive() ? deserialize(arg)
                                : arg.getAsJsonPrimitive().isNumber() ? number(arg.getAsString())
                                : arg.getAsJsonPrimitive().isBoolean() ? (Object) arg.getAsBoolean() : arg.getAsString();
                    }
                }
                result = MutableComponent.create(new TranslatableContents(object.get("translate").getAsString(), fallback, args));
            } else {
                // An object without "text" or "translate" throws here; Minecraft also reads
                // keybind, score, selector and nbt objects.
                throw new JsonParseException("Don't know how to turn " + json + " into a Component");
            }
            Style style = Style.EMPTY;
            if (object.has("color")) style = style.withColor(parseColor(object.get("color").getAsString()));
            if (object.has("bold")) style = style.withBold(object.get("bold").getAsBoolean());
            if (object.has("italic")) style = style.withItalic(object.get("italic").getAsBoolean());
            if (object.has("underlined")) style = style.withUnderlined(object.get("underlined").getAsBoolean());
            if (object.has("strikethrough")) style = style.withStrikethrough(object.get("strikethrough").getAsBoolean());
            if (object.has("obfuscated")) style = style.withObfuscated(object.get("obfuscated").getAsBoolean());
            result.setStyle(style);
            if (object.has("extra")) {
                JsonArray extra = object.getAsJsonArray("extra");
                if (extra.isEmpty()) throw new JsonParseException("Unexpected empty array of components");
                extra.forEach(sibling -> result.append(deserialize(sibling)));
            }
            return result;
        }

        /** A JSON number as Integer, Long or Double, as it was before being written. */
        private static Number number(String text) {
            try {
                long value = Long.parseLong(text);
                return value == (int) value ? (Number) (int) value : (Number) value;
            } catch (NumberFormatException decimal) {
                return Double.parseDouble(text);
            }
        }

        private static String colorName(int rgb) {
            for (ChatFormatting format : ChatFormatting.values())
                if (format.getColor() != null && format.getColor() == rgb) return format.getName();
            return String.format("#%06X", rgb);
        }

        private static int parseColor(String name) {
            if (name.startsWith("#")) {
                try {
                    return Integer.parseInt(name.substring(1), 16);
                } catch (NumberFormatException invalid) {
                    throw new JsonParseException("Invalid color value: " + name);
                }
            }
            for (ChatFormatting format : ChatFormatting.values())
                if (format.getColor() != null && format.getName().equals(name)) return format.getColor();
            throw new JsonParseException("Invalid color name: " + name);
        }
    }
}
