package zone.moddev.mc.lib.util.exceptions;

/** An item definition that cannot be read. */
public class ItemParseException extends ParseException {
    public ItemParseException(String message) {
        super(message);
    }
}
