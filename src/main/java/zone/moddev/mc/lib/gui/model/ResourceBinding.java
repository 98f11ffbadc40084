/*
 * Points at an index in the storage of one resource kind. groupType turns the kind into a resource
 * id, and validate checks the index against per-kind counts.
 */
package zone.moddev.mc.lib.gui.model;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** An index into the storage of one resource kind. */
public record ResourceBinding(String kind, int index) {
    public ResourceBinding {
        if (kind == null || kind.isBlank() || index < 0) {
            throw new IllegalArgumentException("Invalid resource binding");
        }
    }

    public ResourceLocation groupType() {
        // A bare kind gets the mmdlib namespace ("energy" becomes mmdlib:energy), while
        // "other:fluid" is parsed as written.
        return ResourceLocation.parse(kind.contains(":") ? kind : "mmdlib:" + kind);
    }

    public void validate(Map<String, Integer> counts) {
        // A kind missing from counts counts as 0, so every index fails; index 3 with a count of 3
        // also fails.
        if (index >= counts.getOrDefault(kind, 0)) {
            throw new IllegalArgumentException("Resource index outside " + kind + " storage: " + index);
        }
    }
}
