/*
 * Closes the server side of other drawer sessions that sit on the same layout edge as a newly
 * active one. Each session's edge is found by matching its drawer type against the drawer
 * definitions.
 */
package zone.moddev.mc.lib.gui.runtime.component;

import java.util.List;
import java.util.Optional;

import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.model.Edge;

/**
 * Enforces exclusivity for drawer sessions occupying the same edge.
 */
public final class DrawerSessions {
    private DrawerSessions() {
    }

    private static Optional<Edge> edge(final DrawerSession drawer,
            final List<DrawerDefinition> definitions) {
        // Collects the distinct edges of every definition with this drawer type; none gives an
        // empty result, and more than one throws.
        final List<Edge> edges = definitions.stream()
                .filter(d -> d.type().equals(drawer.drawerType()))
                .map(d -> d.placement().edge()).distinct().toList();
        if (edges.size() > 1) {
            throw new IllegalArgumentException(
                    "A drawer session cannot occupy two edges: " + drawer.drawerType());
        }
        return edges.stream().findFirst();
    }

    /**
     * Closes every other session whose drawer sits on the same edge as {@code source}.
     */
    public static void activate(final DrawerSession source, final List<DrawerSession> sessions,
                                final List<DrawerDefinition> definitions) {
        edge(source, definitions).ifPresent(edge -> {
            for (final DrawerSession other : sessions) {
                // Sessions without a matching definition stay open; the edge lookup for another
                // session can itself throw.
                if (other != source && edge(other, definitions).filter(edge::equals).isPresent()) {
                    other.closeServer();
                }
            }
        });
    }
}
