/*
 * Decides which elements highlight each group. It walks body, tab and implicit roots depth-first.
 * Each eligible element naming a declared group joins that group's list, unless an ancestor
 * already holding the group says it replaces this child's highlight. Claims form a stack along the
 * current path and are popped on return. Keys follow declaration order, every declared group has a
 * list even if empty, and the lists are immutable.
 */
package zone.moddev.mc.lib.gui.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.ElementGroup;
import zone.moddev.mc.lib.gui.model.Screen;

/** Computes deterministic highlight targets for element groups. */
public final class GroupHighlights {
    private GroupHighlights() {
    }

    /**
     * Records that an element on the current path has taken a group.
     */
    private record Claim(Element element, String group) {
    }

    public static Map<String, List<Element>> of(Screen screen, List<ElementGroup> groups) {
        return of(screen, groups, element -> true);
    }

    public static Map<String, List<Element>> of(
            Screen screen, List<ElementGroup> groups, Predicate<Element> eligible) {
        var stableGroups = List.copyOf(groups);
        var result = new LinkedHashMap<String, List<Element>>();
        for (ElementGroup group : stableGroups) {
            // putIfAbsent keeps one entry when group ids repeat.
            result.putIfAbsent(group.id(), new ArrayList<>());
        }
        var roots = new ArrayList<Element>(screen.body());
        roots.addAll(screen.tabs());
        roots.addAll(screen.implicitElements());
        for (var root : roots) {
            collect(root, screen, stableGroups, eligible, new ArrayList<>(), result);
        }
        result.replaceAll((id, targets) -> List.copyOf(targets));
        return Collections.unmodifiableMap(result);
    }

    private static void collect(Element element, Screen screen,
                                List<ElementGroup> groups, Predicate<Element> eligible,
                                List<Claim> ancestors, Map<String, List<Element>> result) {
        int count = ancestors.size();
        if (eligible.test(element)) {
            // The LinkedHashSet drops repeated group names from one element but keeps their order.
            for (String group : new LinkedHashSet<>(element.highlightedGroups(screen, groups))) {
                if (!result.containsKey(group)) {
                    continue;
                }
                boolean represented = ancestors.stream().anyMatch(claim ->
                        claim.group().equals(group) && claim.element().replacesChildHighlight(
                                screen, element, group, groups));
                // A claim is pushed only when the element is added, so descendants are compared
                // only with elements that are actually highlighted.
                if (!represented) {
                    result.get(group).add(element);
                    ancestors.add(new Claim(element, group));
                }
            }
        }
        // Children are visited even when this element is not eligible.
        for (var child : element.children()) {
            collect(child, screen, groups, eligible, ancestors, result);
        }
        // Truncating to the size at entry removes only the claims this element added, so siblings
        // never see them.
        ancestors.subList(count, ancestors.size()).clear();
    }
}
