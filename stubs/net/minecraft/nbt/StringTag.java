// Stand-in for Minecraft's net.minecraft.nbt.StringTag: only the members MMDLib calls, written from its callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = Objects.requireNonNull(data, "Null string not allowed");
    }

    /**
     * Always a new tag here; Minecraft returns one shared empty tag for an empty string.
     */
    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(data);
    }

    @Override
    public String getAsString() {
        return data;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringTag tag && data.equals(tag.data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    /** The string in SNBT quotes, choosing the quote that needs no escaping when it can. */
    public static String quoteAndEscape(String text) {
        StringBuilder builder = new StringBuilder(" ");
        char quote = 0;
        for (char c : text.toCharArray()) {
            if (c == '\\') {
                builder.append('\\');
            } else if (c == '"' || c == '\'') {
                if (quote == 0)
                    quote = c == '"' ? '\'' : '"';
                if (quote == c)
                    builder.append('\\');
            }
            builder.append(c);
        }
        if (quote == 0)
            quote = '"';
        builder.setCharAt(0, quote);
        return builder.append(quote).toString();
    }

    @Override
    public String toString() {
        return quoteAndEscape(data);
    }
}
