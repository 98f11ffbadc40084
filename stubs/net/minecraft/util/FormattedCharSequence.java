// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only the members MMDLib calls, written from its callers.
package net.minecraft.util;

/** A line of styled characters laid out for drawing (made by Font.split). */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = new FormattedCharSequence() {
        @Override
        public String toString() {
            return "";
        }
    };
}
