package zone.moddev.mc.lib.util.exceptions;

/** A definition that cannot be read. */
public class ParseException extends RuntimeException {
    public ParseException(String message) {
        super(message);
    }
}
