package zone.moddev.mc.lib.gui.load;

import java.util.List;
import java.util.Objects;

/** One attribute supported by a screen node. */
public record ScreenAttribute(String type, boolean required, String defaultValue, List<String> choices) {
    public ScreenAttribute {
        Objects.requireNonNull(type);
        // List.copyOf makes the choices immutable and rejects null entries.
        choices = List.copyOf(choices);
        // A required attribute must always be present, so a default could never apply. For that
        // reason asRequired drops any default.
        if (required && defaultValue != null) {
            throw new IllegalArgumentException("A required attribute cannot have a default");
        }
    }

    /** An optional attribute with no default. */
    public static ScreenAttribute optional(String type) {
        return new ScreenAttribute(type, false, null, List.of());
    }

    /** A mandatory attribute. */
    public static ScreenAttribute required(String type) {
        return new ScreenAttribute(type, true, null, List.of());
    }

    /** An optional attribute with a default value. */
    public static ScreenAttribute defaulted(String type, String value) {
        return new ScreenAttribute(type, false, Objects.requireNonNull(value), List.of());
    }

    /** A restricted string attribute. */
    public static ScreenAttribute choices(String... values) {
        // A choice list is always typed xs:string and starts without a default. withDefault can
        // add one afterwards and keeps the choices.
        return new ScreenAttribute("xs:string", false, null, List.of(values));
    }

    /** Returns a required copy of this attribute without a default. */
    public ScreenAttribute asRequired() {
        return new ScreenAttribute(type, true, null, choices);
    }

    /** Returns an equivalent optional attribute with a new default. */
    public ScreenAttribute withDefault(String value) {
        return new ScreenAttribute(type, false, Objects.requireNonNull(value), choices);
    }
}
