package zone.moddev.mc.lib.gui.model;

import java.util.Objects;
import java.util.Optional;

/** Translatable text key with an optional fallback. */
public record Text(String key, Optional<String> fallback) {
    /**
     * Both fields are required; a missing fallback is Optional.empty(), never null.
     */
    public Text {
        Objects.requireNonNull(key);
        Objects.requireNonNull(fallback);
    }
}
