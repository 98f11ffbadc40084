// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a language key with arguments.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text looked up in the current {@link Language} when shown; "%s" and "%1$s" take the arguments. */
public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final @Nullable String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public @Nullable String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (Object part : decompose()) {
            Optional<T> result = part instanceof Component component ? component.visit(consumer, style)
                    : consumer.accept(style, (String) part);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /** The translated text split into literal strings and argument components; the raw text if it is malformed. */
    private List<Object> decompose() {
        // The parts are worked out again on every visit, while Minecraft caches them and redoes
        // them only when the Language instance changes.
        Language language = Language.getInstance();
        String text = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<Object> parts = new ArrayList<>();
        Matcher matcher = FORMAT.matcher(text);
        int position = 0;
        int implicit = 0;
        while (matcher.find(position)) {
            if (matcher.start() > position) parts.add(text.substring(position, matcher.start()));
            String conversion = matcher.group(2);
            String match = text.substring(matcher.start(), matcher.end());
            if ("%".equals(conversion) && "%%".equals(match)) {
                parts.add("%");
            } else if ("s".equals(conversion)) {
                String index = matcher.group(1);
                int argument = index != null ? Integer.parseInt(index) - 1 : implicit++;
                if (argument < 0 || argument >= args.length) return List.of(text);
                Object value = args[argument];
                parts.add(value instanceof Component component ? component : String.valueOf(value));
            } else {
                return List.of(text);
            }
            position = matcher.end();
        }
        if (position < text.length()) parts.add(text.substring(position));
        return parts;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TranslatableContents contents && key.equals(contents.key)
                && Objects.equals(fallback, contents.fallback) && Arrays.equals(args, contents.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "'" + (fallback != null ? ", fallback='" + fallback + "'" : "")
                + ", args=" + Arrays.toString(args) + "}";
    }
}
