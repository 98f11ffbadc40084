// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: the own text of a component (not its siblings).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
