// Stand-in for Minecraft's net.minecraft.client.gui.Font: only the members MMDLib calls, written from its callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Measures text with one fixed advance per character, so layouts and wrapping are real. */
public class Font {
    /** Horizontal advance of every character, in GUI pixels. */
    private static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return text instanceof Line line ? width(line.text()) : 0;
    }

    /** The longest prefix of the text that fits into the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / ADVANCE);
        int count = text.codePointCount(0, text.length());
        return count <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** Wraps the text into lines no wider than the width, breaking at spaces and line breaks. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / ADVANCE);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                int needed = line.isEmpty() ? length(word) : length(line.toString()) + 1 + length(word);
                if (needed <= perLine) {
                    if (!line.isEmpty()) line.append(' ');
                    line.append(word);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                }
                String rest = word;
                while (length(rest) > perLine) {
                    int cut = rest.offsetByCodePoints(0, perLine);
                    lines.add(new Line(rest.substring(0, cut)));
                    rest = rest.substring(cut);
                }
                line.append(rest);
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    private static int length(String text) {
        return text.codePointCount(0, text.length());
    }

    /** One wrapped line produced by {@link #split}. */
    record Line(String text) implements FormattedCharSequence {}
}
