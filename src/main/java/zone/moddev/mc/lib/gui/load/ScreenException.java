package zone.moddev.mc.lib.gui.load;

/** Invalid screen source or an inconsistency found while resolving screen model bindings. */
public class ScreenException extends IllegalArgumentException {
    public ScreenException(String source, int line, String message) {
        // A line of 0 or less means no known line, and it is left out: "a.xml:12: text" versus
        // "a.xml: text".
        super(line > 0 ? source + ":" + line + ": " + message : source + ": " + message);
    }

    public ScreenException(String source, int line, String message, Throwable cause) {
        super(line > 0 ? source + ":" + line + ": " + message : source + ": " + message, cause);
    }
}
