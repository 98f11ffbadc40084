/*
 * Turns text with *, / and _ markers into a Component. Plain characters collect in a buffer. At
 * each accepted marker the buffer is flushed as a literal with the current style, and then bold,
 * italic or underline is toggled.
 */
package zone.moddev.mc.lib.gui.model;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Lightweight markup: *bold*, /italic/ and _underlined_ around words.
 * A backslash before a marker keeps it as plain text.
 */
public final class TextMarkup {
    private TextMarkup() {
    }

    public static Component markup(String text) {
        MutableComponent result = Component.empty();
        StringBuilder buffer = new StringBuilder();
        Style style = Style.EMPTY;

        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            // A backslash before a marker appends the marker literally and skips it ("\*" gives
            // "*"); a backslash before any other character stays in the text.
            if (character == '\\' && index + 1 < text.length() && "*/_".indexOf(text.charAt(index + 1)) >= 0) {
                buffer.append(text.charAt(++index));
                continue;
            }

            boolean marker = "*/_".indexOf(character) >= 0;
            // A marker opens when a non-word character or the start comes before it and a letter
            // or digit after it, and closes in the mirrored case.
            boolean opens = (index == 0 || !Character.isLetterOrDigit(text.charAt(index - 1)))
                    && index + 1 < text.length() && Character.isLetterOrDigit(text.charAt(index + 1));
            boolean closes = index > 0 && Character.isLetterOrDigit(text.charAt(index - 1))
                    && (index + 1 == text.length() || !Character.isLetterOrDigit(text.charAt(index + 1)));
            boolean active = character == '*' ? style.isBold() : character == '/' ? style.isItalic() : style.isUnderlined();
            // Opening also needs the same marker to appear later, so a lone "*word" stays literal;
            // in "*bold* x" index 0 turns bold on and index 5 turns it off.
            if (marker && ((opens && !active && text.indexOf(character, index + 1) > index)
                    || (closes && active))) {
                result.append(Component.literal(buffer.toString()).setStyle(style));
                buffer.setLength(0);
                style = character == '*' ? style.withBold(!active)
                        : character == '/' ? style.withItalic(!active)
                        : style.withUnderlined(!active);
            } else {
                buffer.append(character);
            }
        }
        // The leftover buffer keeps whatever style is still active, so a style opened but never
        // closed runs to the end.
        return result.append(Component.literal(buffer.toString()).setStyle(style));
    }
}
