/*
 * Describes one drawer as an immutable record, checked on construction so registry code can rely
 * on non-null parts, a non-blank id and a bounded toolbar width.
 */
package zone.moddev.mc.lib.gui.drawer;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.model.Element;

/** A declarative drawer: type/instance identity, placement and optional source element. */
public record DrawerDefinition(ResourceLocation type, String id, DrawerPlacement placement,
                               Optional<Element> element, int toolbarWidth, boolean interactive) {

    public DrawerDefinition {
        Objects.requireNonNull(type);
        Objects.requireNonNull(id);
        Objects.requireNonNull(placement);
        Objects.requireNonNull(element);
        // toolbarWidth must lie in 0..8192, and an id of only whitespace is rejected too.
        if (id.isBlank() || toolbarWidth < 0 || toolbarWidth > 8192) throw new IllegalArgumentException("Invalid drawer definition");
    }

    /**
     * Shorthand for a drawer with no source element, zero toolbar width and interaction on.
     */
    public DrawerDefinition(ResourceLocation type, String id, DrawerPlacement placement) {
        this(type, id, placement, Optional.empty(), 0, true);
    }
}
