// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: text that can be walked span by span with its style.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Walks the styled spans (style merged with the given parent style); stops at the first non-empty result. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder builder = new StringBuilder();
        visit((style, text) -> {
            builder.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return builder.toString();
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
