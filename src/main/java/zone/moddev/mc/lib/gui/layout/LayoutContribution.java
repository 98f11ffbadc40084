/*
 * Hook interface for drawer and tab layers that take part in screen layout. Every method has a
 * no-op or empty default, so a layer overrides only what it needs. Context bundles the screen, the
 * layout context and a copied drawer list. Panel is the mutable surface layers use to read, place,
 * shift and grow element bounds.
 */
package zone.moddev.mc.lib.gui.layout;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;

/** Drawer/tab layers that participate in measurement and offset-aware mounting. */
public interface LayoutContribution {
    record Context(Screen screen,
                   LayoutContext text,
                   List<DrawerDefinition> drawers) {
        public Context {
            // List.copyOf snapshots the drawers and rejects null entries, so later changes to the
            // caller's list do not reach the context.
            drawers = List.copyOf(drawers);
        }
    }

    /** Mutable placement handed to layers. */
    interface Panel {
        Rect bounds();

        Rect bounds(Element element);

        void place(Element element, Rect bounds);

        void shift(Element element, int dx, int dy);

        void shiftBelow(int y, int dy);

        void grow(int height);
    }

    default List<Element> claimedRoots() {
        return List.of();
    }

    default Optional<Size> footerSize() {
        return Optional.empty();
    }

    default void footer(Rect panel) {
    }

    default void finish(Panel panel) {
    }

    /** Hook run before offsets are applied. */
    default void beforeOffsets(Panel panel) {
    }

    /** Hook for resolving offsets. */
    default void resolveOffsets(Panel panel) {
    }

    default Map<ResourceLocation, Rect> regions() {
        return Map.of();
    }

    record Size(int width, int height) {
        public Size {
            // Zero is allowed in either dimension; only negatives are rejected.
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("Negative footer size");
            }
        }
    }
}
