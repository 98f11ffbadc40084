/*
 * Wraps exactly one child in a coloured group, passing measuring and stretching straight to it.
 * The child fills the group's bounds. The group also joins element groups whose item members share
 * the child's inventory, and it can take over highlighting of descendants in that inventory.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import zone.moddev.mc.lib.api.automation.ResourceType;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.ElementGroup;
import zone.moddev.mc.lib.gui.model.InventoryScope;
import zone.moddev.mc.lib.gui.model.Screen;

public record ColouredGroupElement(Common common, int colour, Element child) implements Element {
    public ColouredGroupElement { Objects.requireNonNull(common); Objects.requireNonNull(child); }

    @Override public List<Element> children() { return List.of(child); }

    @Override public int[] measure(TextMeasure text) { return child.measure(text); }

    @Override public boolean stretchX() { return child.stretchX(); }

    @Override public boolean stretchY() { return child.stretchY(); }

    @Override public boolean stretchToPanel() { return child.stretchToPanel(); }

    @Override public Map<Element, Rect> childLayout(Rect bounds, TextMeasure text) {
        // The child fills the whole group bounds.
        return Map.of(child, new Rect(0, 0, bounds.width(), bounds.height()));
    }

    @Override public List<String> associatedGroups(Screen screen, List<ElementGroup> groups) {
        var explicit = Element.super.associatedGroups(screen, groups);
        // A group is kept if it is explicitly associated, or if it has no anchors, the child is an
        // InventoryScope, and the group's members are of the items type with the same inventory
        // name.
        return groups.stream().filter(group -> explicit.contains(group.id())
                || group.anchors().isEmpty() && child instanceof InventoryScope scope
                && group.members().filter(members -> members.type().equals(ResourceType.ITEMS.id())
                && members.inventory().equals(scope.inventory())).isPresent()).map(ElementGroup::id).toList();
    }

    @Override public boolean replacesChildHighlight(Screen screen, Element descendant, String group, List<ElementGroup> groups) {
        // Compares by reference, so only a descendant whose owning scope is this very child
        // instance triggers the takeover.
        return child instanceof InventoryScope scope && InventoryScope.owner(screen, descendant).orElse(null) == scope;
    }

    public Rect outline(Rect bounds, boolean highlighted) {
        // Grows the bounds by 2 on every side whatever highlighted is: (5, 5, 10, 10) becomes (3,
        // 3, 14, 14).
        int outset = 2;
        return new Rect(bounds.x() - outset, bounds.y() - outset, bounds.width() + 2 * outset, bounds.height() + 2 * outset);
    }

    /**
     * Inherits the parent's direction, since the group adds no layout axis of its own.
     */
    @Override public boolean verticalChildren(boolean verticalParent) { return verticalParent; }
}
