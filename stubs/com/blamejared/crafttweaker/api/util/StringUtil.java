// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.util.StringUtil: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** The value's text in double quotes, with backslashes and double quotes escaped. */
    public static String quoteAndEscape(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length() + 2).append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.append('"').toString();
    }
}
