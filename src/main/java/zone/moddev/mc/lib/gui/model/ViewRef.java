/*
 * Splits context:view text at the first colon into a reference, and toString joins the two parts
 * again.
 */
package zone.moddev.mc.lib.gui.model;

/** Reference to a view of a navigable element, written context:view. */
public record ViewRef(String context, String view) {
    public static ViewRef parse(String text) {
        int separator = text.indexOf(':');
        // Rejects text without a colon, with an empty context or with an empty view; "tabs:a:b"
        // gives context "tabs" and view "a:b".
        if (separator <= 0 || separator == text.length() - 1) {
            throw new IllegalArgumentException("Expected context:view: " + text);
        }
        return new ViewRef(text.substring(0, separator), text.substring(separator + 1));
    }

    @Override public String toString() { return context + ":" + view; }
}
