/*
 * Carries a host's choice for one drawer: whether to show it, and optional replacements for edge,
 * anchor and order. apply builds a new definition with each non-null override in place and keeps
 * size, element, toolbar width and interactivity.
 */
package zone.moddev.mc.lib.gui.drawer;

import zone.moddev.mc.lib.gui.model.Edge;

/** Per-screen drawer settings; null fields keep the drawer's own placement. */
public record DrawerSettings(boolean enabled, Edge edge,
                             DrawerPlacement.Anchor anchor, Integer order) {

    /**
     * DEFAULT shows the drawer as declared, while HIDDEN makes resolve skip it; both leave the
     * placement untouched.
     */
    public static final DrawerSettings DEFAULT = new DrawerSettings(true, null, null, null);
    public static final DrawerSettings HIDDEN = new DrawerSettings(false, null, null, null);

    DrawerDefinition apply(DrawerDefinition definition) {
        // With no overrides the same instance is returned. An order of 5 alone changes only the
        // order and keeps the edge and anchor.
        if (edge == null && anchor == null && order == null) return definition;
        var placement = definition.placement();
        return new DrawerDefinition(
                definition.type(), definition.id(),
                new DrawerPlacement(
                        edge == null ? placement.edge() : edge,
                        anchor == null ? placement.anchor() : anchor,
                        order == null ? placement.order() : order,
                        placement.width(), placement.height(), placement.overlap(), placement.gap()),
                definition.element(), definition.toolbarWidth(), definition.interactive());
    }
}
