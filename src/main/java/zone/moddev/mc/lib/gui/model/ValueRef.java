/*
 * Parses four text forms of value references into the sealed record variants, and each variant's
 * text() rebuilds its form. parse only checks syntax and never looks up providers, classes or
 * methods.
 */
package zone.moddev.mc.lib.gui.model;

import net.minecraft.resources.ResourceLocation;

/** Reference to a value source: @namespace:provider, #method, #method(index) or Class#method. */
public sealed interface ValueRef permits ValueRef.Provided, ValueRef.Instance, ValueRef.Indexed, ValueRef.Static {
    String text();

    /** Parses the text form without resolving the referenced provider or method. */
    static ValueRef parse(String text) {
        if (text.startsWith("@")) {
            ResourceLocation id = ResourceLocation.tryParse(text.substring(1));
            // The colon check rejects "@furnace" even though tryParse would accept it with the
            // default minecraft namespace.
            if (id == null || text.indexOf(':') < 0) throw new IllegalArgumentException("Expected @namespace:provider: " + text);
            return new Provided(id);
        }
        int separator = text.indexOf('#');
        // Exactly one '#' is allowed, and it must not be the last character.
        if (separator < 0 || separator != text.lastIndexOf('#') || separator == text.length() - 1) {
            throw new IllegalArgumentException("Expected #method or Class#method: " + text);
        }
        // "#slot(2)" becomes Indexed("slot", 2); open <= 1 rejects "#(2)" and text that has no '('
        // at all.
        if (separator == 0 && text.endsWith(")")) {
            int open = text.indexOf('(');
            if (open <= 1) throw new IllegalArgumentException("Expected #method(nonnegativeIndex): " + text);
            try {
                int index = Integer.parseInt(text.substring(open + 1, text.length() - 1));
                // Negative and non-numeric indices fall through to the throw below.
                if (index >= 0) return new Indexed(text.substring(1, open), index);
            } catch (NumberFormatException ignored) {
                // Falls through to the error below.
            }
            throw new IllegalArgumentException("Expected #method(nonnegativeIndex): " + text);
        }
        // "#getValue" becomes Instance("getValue"), and "com.x.Foo#bar" becomes
        // Static("com.x.Foo", "bar").
        return separator == 0
                ? new Instance(text.substring(1))
                : new Static(text.substring(0, separator), text.substring(separator + 1));
    }

    record Provided(ResourceLocation id) implements ValueRef { public String text() { return "@" + id; } }
    record Instance(String method) implements ValueRef { public String text() { return "#" + method; } }
    record Indexed(String method, int index) implements ValueRef { public String text() { return "#" + method + "(" + index + ")"; } }
    record Static(String owner, String method) implements ValueRef { public String text() { return owner + "#" + method; } }
}
