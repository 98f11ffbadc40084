/*
 * Supplies the library's own drawer providers, each keyed by an "mmdlib" resource location, and
 * installs them into a DrawerRegistry through register. Each provider reads a
 * DrawerRegistry.Context and returns zero or more definitions of its own type. Some depend on host
 * capabilities or on the legacy enabled set. Others turn matching screen tabs into drawers that
 * carry that tab as their element. featureType maps a definition back to a feature type and folds
 * informational popouts into INFO.
 */
package zone.moddev.mc.lib.gui.drawer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.PopoutKind;
import zone.moddev.mc.lib.gui.model.containers.SideTabElement;
import zone.moddev.mc.lib.gui.model.containers.UpgradesDrawerElement;
import zone.moddev.mc.lib.gui.model.elements.PopoutElement;

/** Built-in supporting drawers. */
public final class BuiltinDrawers {

    /**
     * These ids are both the provider keys and the type each returned definition must carry; INFO
     * has no provider here and is only ever returned by featureType.
     */
    public static final ResourceLocation SIDES = id("side_config"),
            REDSTONE = id("redstone"),
            STATS = id("stats"),
            BACKPACK = id("backpack"),
            CURIOS = id("curios"),
            POPOUT = id("popout"),
            SIDE_TAB = id("side_tab"),
            UPGRADES = id("upgrades"),
            INFO = id("info");

    private BuiltinDrawers() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mmdlib", path);
    }

    /** Informational popouts report the INFO feature type; every other drawer reports its own type. */
    public static ResourceLocation featureType(DrawerDefinition definition) {
        // A POPOUT definition whose element is an INFO-kind PopoutElement yields INFO; an empty
        // element, another kind or any other type yields definition.type(). orElse(null) makes the
        // instanceof pattern fail on an empty Optional.
        return definition.type().equals(POPOUT)
                && definition.element().orElse(null) instanceof PopoutElement popout
                && popout.kind() == PopoutKind.INFO
                ? INFO
                : definition.type();
    }

    /**
     * Each register call throws on a key that is already present, so running this twice on one
     * registry fails.
     */
    static void register(DrawerRegistry registry) {
        // One drawer per UpgradesDrawerElement tab, keyed by the tab's common id; orElseThrow
        // makes a tab without an id fail resolution. Order -10 puts it ahead of the other
        // right-edge drawers.
        registry.register(
                UPGRADES,
                context -> context.screen().tabs().stream()
                        .filter(UpgradesDrawerElement.class::isInstance)
                        .map(tab -> new DrawerDefinition(
                                UPGRADES,
                                tab.common().id().orElseThrow(),
                                DrawerPlacement.top(Edge.RIGHT, -10),
                                Optional.of(tab), 0, true))
                        .toList());
        // Shown when the legacy enabled set names SIDES or the host exposes automation; the fixed
        // id "automation" allows at most one, with a 34-wide toolbar.
        registry.register(
                SIDES,
                context -> context.enabled().contains(SIDES) || (context.host() != null && context.host().screenAutomation() != null)
                        ? List.of(new DrawerDefinition(SIDES, "automation",
                        DrawerPlacement.top(Edge.RIGHT, 0), Optional.empty(), 34, true))
                        : List.of());
        // Same rule as SIDES, using the short constructor: no element, no toolbar, interactive.
        registry.register(
                REDSTONE,
                context -> context.enabled().contains(REDSTONE)
                        || (context.host() != null && context.host().screenRedstone() != null)
                        ? List.of(new DrawerDefinition(REDSTONE, "redstone",
                        DrawerPlacement.top(Edge.RIGHT, 10)))
                        : List.of());
        // Needs a host whose screenStatsDrawer is true; a null host gives no drawer.
        registry.register(
                STATS,
                context -> context.host() != null && context.host().screenStatsDrawer()
                        ? List.of(new DrawerDefinition(STATS, "stats",
                        DrawerPlacement.top(Edge.LEFT, 40)))
                        : List.of());
        // Backpack and curios both need a host and a screen with the player inventory; they stack
        // at the bottom-left anchor with orders 0 and 10.
        registry.register(
                BACKPACK,
                context -> context.host() != null && context.screen().playerInventory()
                        ? List.of(new DrawerDefinition(BACKPACK, "backpack",
                        DrawerPlacement.bottom(Edge.LEFT, 0)))
                        : List.of());
        registry.register(
                CURIOS,
                context -> context.host() != null && context.screen().playerInventory()
                        ? List.of(new DrawerDefinition(CURIOS, "curios",
                        DrawerPlacement.bottom(Edge.LEFT, 10)))
                        : List.of());
        registry.register(
                POPOUT,
                context -> {
                    var result = new ArrayList<DrawerDefinition>();
                    for (Element tab : context.screen().tabs()) {
                        // Each PopoutElement tab becomes a drawer whose id and edge come from the
                        // popout itself, at order 30.
                        if (tab instanceof PopoutElement popout) {
                            result.add(new DrawerDefinition(
                                    POPOUT, popout.drawerId(context.screen()),
                                    DrawerPlacement.top(popout.edge(), 30),
                                    Optional.of(popout), 0, true));
                        }
                    }
                    return result;
                });
        registry.register(
                SIDE_TAB,
                context -> {
                    var result = new ArrayList<DrawerDefinition>();
                    // index counts only side tabs, so for tabs [popout, side, side] the ids are
                    // side-tab:0 and side-tab:1.
                    int index = 0;
                    for (Element tab : context.screen().tabs()) {
                        if (tab instanceof SideTabElement sideTab) {
                            // The measured width and height become the tab size, with overlap 4
                            // and gap 2. Because DrawerPlacement needs overlap below width, a side
                            // tab measured 4 or less wide throws. These drawers are
                            // non-interactive.
                            int[] size = ElementLayouts.size(sideTab, context.text());
                            result.add(new DrawerDefinition(
                                    SIDE_TAB, "side-tab:" + index++,
                                    new DrawerPlacement(sideTab.edge(), DrawerPlacement.Anchor.TOP,
                                            20, size[0], size[1], 4, 2),
                                    Optional.of(sideTab), 0, false));
                        }
                    }
                    return result;
                });
    }
}
