/*
 * Names a set of element IDs (anchors) and optionally describes matching inventory slots by type,
 * inventory name and indices. The constructors reject nulls and copy the lists, so a group cannot
 * change after creation.
 */
package zone.moddev.mc.lib.gui.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** An invisible set of element IDs that does not form a visual container. */
public record ElementGroup(String id, List<String> anchors, Optional<Members> members) {
    public ElementGroup {
        Objects.requireNonNull(id);
        // Immutable copy; null entries are rejected.
        anchors = List.copyOf(anchors);
        Objects.requireNonNull(members);
    }

    public ElementGroup(String id, List<String> anchors) {
        this(id, anchors, Optional.empty());
    }

    public record Members(ResourceLocation type, String inventory,
            List<Integer> indices, List<Integer> legacyIndices) {
        public Members(ResourceLocation type, String inventory, List<Integer> indices) {
            // Without separate legacy indices, the same list serves both.
            this(type, inventory, indices, indices);
        }

        public Members {
            Objects.requireNonNull(type);
            Objects.requireNonNull(inventory);
            indices = List.copyOf(indices);
            legacyIndices = List.copyOf(legacyIndices);
        }
    }
}
