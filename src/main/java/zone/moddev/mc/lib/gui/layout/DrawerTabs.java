/*
 * Places side drawer tabs in two columns per edge. For each Edge, TOP-anchored tabs stack downward
 * from the backdrop top and BOTTOM-anchored tabs stack upward from the bottom, each group sorted
 * by its placement order. minimumHeight gives the panel height at which the two columns of every
 * edge stop overlapping. place gives rects only for enabled entries, keyed in placement order.
 */
package zone.moddev.mc.lib.gui.layout;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.drawer.DrawerPlacement;
import zone.moddev.mc.lib.gui.model.Edge;

/** Builds finite side-edge drawer tab columns without assuming they fill the screen height. */
public final class DrawerTabs {
    private DrawerTabs() {
    }

    /**
     * Adds up each height plus its gap, then takes off the trailing gap. Example: heights 20 and
     * 20 with gap 4 give 24 + 24 - 4 = 44. An empty list gives 0.
     */
    private static int height(List<DrawerDefinition> entries) {
        int total = 0;
        for (DrawerDefinition entry : entries) {
            total += entry.placement().height() + entry.placement().gap();
        }
        return total - (entries.isEmpty() ? 0 :
                entries.getLast().placement().gap());
    }

    private static List<DrawerDefinition> select(
            List<DrawerDefinition> entries, Edge edge, DrawerPlacement.Anchor anchor) {
        // Stream.sorted is stable on this ordered stream, so entries with the same order keep
        // their input order.
        return entries.stream()
                .filter(definition -> definition.placement().edge() == edge &&
                        definition.placement().anchor() == anchor)
                .sorted(Comparator.comparingInt(definition -> definition.placement().order())).toList();
    }

    /** Smallest panel height that avoids overlapping either edge's independent top/bottom columns. */
    public static int minimumHeight(List<DrawerDefinition> entries) {
        int required = 0;
        for (Edge edge : Edge.values()) {
            var top = select(entries, edge, DrawerPlacement.Anchor.TOP);
            var bottom = select(entries, edge, DrawerPlacement.Anchor.BOTTOM);
            // Both columns plus an 8-pixel margin, plus the last top entry's gap when both columns
            // are non-empty. Example: a 44-pixel top column, a 20-pixel bottom column and a gap of
            // 4 give 76.
            int separation = height(top) + height(bottom) + 8 +
                    (top.isEmpty() || bottom.isEmpty() ? 0 : top.getLast().placement().gap());
            required = Math.max(required, separation);
        }
        return required;
    }

    public static Map<DrawerDefinition, Rect> place(
            List<DrawerDefinition> entries, Rect backdrop, int screenBottom,
            Predicate<DrawerDefinition> enabled) {
        var active = entries.stream().filter(enabled).toList();
        var result = new LinkedHashMap<DrawerDefinition, Rect>();
        for (Edge edge : Edge.values()) {
            // Each edge restarts its top cursor at the backdrop top, so the left and right columns
            // are independent.
            int top = SideDrawerLayout.top(backdrop);
            var topEntries = select(active, edge, DrawerPlacement.Anchor.TOP);
            for (DrawerDefinition entry : topEntries) {
                var placement = entry.placement();
                result.put(entry, rect(backdrop, placement, top));
                top += placement.height() + placement.gap();
            }
            var bottomEntries = select(active, edge, DrawerPlacement.Anchor.BOTTOM);
            // The bottom column normally starts at the backdrop bottom. If it would run into the
            // top column, its start is pushed down to the top cursor plus its own height, so the
            // two never overlap.
            int bottom = Math.max(SideDrawerLayout.bottom(backdrop, screenBottom), top + height(bottomEntries));
            for (DrawerDefinition entry : bottomEntries) {
                var placement = entry.placement();
                // The height is subtracted before placing so y is the tab's top edge. The gap is
                // subtracted after, leaving space above it.
                bottom -= placement.height();
                result.put(entry, rect(backdrop, placement, bottom));
                bottom -= placement.gap();
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private static Rect rect(Rect backdrop, DrawerPlacement placement, int y) {
        // A left tab ends overlap pixels inside the backdrop's left edge. A right tab starts
        // overlap pixels inside the backdrop's right edge.
        return new Rect(placement.edge() == Edge.LEFT ?
                backdrop.x() - placement.width() + placement.overlap() :
                backdrop.right() - placement.overlap(), y,
                placement.width(), placement.height());
    }
}
