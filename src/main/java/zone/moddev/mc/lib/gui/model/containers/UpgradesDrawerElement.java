/*
 * Models an upgrades drawer whose open state is synchronized. While collapsed the drawer is a
 * 26×24 tab; when open, its children are stacked in a body beside the panel's right edge. `OPEN`
 * holds the state and is marked as affecting layout. `SET_OPEN` changes it through the menu's
 * upgrades component. `childVisible` hides the children while the state is closed. The layout
 * contribution places the children inside the body before offsets run.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.LayoutContribution;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.SideDrawerLayout;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.runtime.UpgradesMenu;
import zone.moddev.mc.lib.gui.runtime.component.BuiltinMenuComponents;
import zone.moddev.mc.lib.gui.sync.ElementStateView;
import zone.moddev.mc.lib.gui.sync.ElementSync;
import zone.moddev.mc.lib.gui.sync.SynchronizedElement;

/// Synchronized upgrade drawer.
public class UpgradesDrawerElement implements SynchronizedElement, SelectiveContainer {
    /**
     * The field starts as false for every element. Since it affects layout, a change of state
     * calls for a new layout.
     */
    public static final ElementSync<Boolean> OPEN = ElementSync.field(ResourceLocation.parse("mmdlib:upgrades_open"), ByteBufCodecs.BOOL.cast(), 1, element -> false).affectsLayout().build();
    /**
     * The action fails, returning false, when the menu's upgrades session belongs to another
     * element. Otherwise it sets the session's open state and succeeds.
     */
    public static final ElementAction<Boolean> SET_OPEN = new ElementAction<>(ResourceLocation.parse("mmdlib:upgrades_open"), ByteBufCodecs.BOOL.cast(), 1, (context, open) -> {
        final UpgradesMenu session = context.menu().components().require(BuiltinMenuComponents.UPGRADES);
        if (session.element() != context.element()) return false;
        session.open(open);
        return true;
    });
    private final Common common;
    private final List<Element> children;

    public UpgradesDrawerElement(final Common common, final List<Element> children) {
        this.common = common;
        this.children = List.copyOf(children);
    }

    @Override public Common common() { return common; }
    @Override public List<Element> children() { return children; }
    @Override public List<ElementSync<?>> synchronizedValues() { return List.of(OPEN); }
    @Override
    public List<? extends ElementAction<?>> actions() { return List.of(SET_OPEN); }
    /**
     * Every child shares the drawer's open state, so all of them show or hide together.
     */
    @Override public boolean childVisible(final Element child, final ElementStateView state) { return state.get(this, OPEN); }
    @Override public int[] measure(final TextMeasure text) { return new int[] { 26, 24 }; }

    /// Drawer size including its standard padding.
    public int[] bodySize(final TextMeasure text) {
        final int[] size = ElementLayouts.stack(children, 2, text);
        // The body adds 6 pixels of padding on each side and is never shorter than 24. For
        // example, contents of 40×10 give 52×24.
        return new int[] { size[0] + 12, Math.max(24, size[1] + 12) };
    }

    /// Side-drawer position for the supplied panel and tab.
    public Rect body(final Rect panel, final Rect tab, final int bottom, final TextMeasure text) {
        final int[] size = bodySize(text);
        // The body opens on the right edge, starting from the top of the tab; its height is capped
        // by the screen.
        return SideDrawerLayout.topBody(panel, bottom, Edge.RIGHT, tab, size[0], size[1], SideDrawerLayout.HeightLimit.SCREEN);
    }

    @Override public Map<Element, Rect> childLayout(final Rect bounds, final TextMeasure text) { return ElementLayouts.stackPositions(children, bounds, 2, text); }

    @Override public Optional<LayoutContribution> layoutContribution(final LayoutContribution.Context context) {
        return Optional.of(new LayoutContribution() {
            @Override public void beforeOffsets(final Panel panel) {
                // An integer-maximum bottom leaves the screen-height cap as the only vertical
                // limit. The children go into the body minus the 6-pixel padding, so they sit
                // inside the same frame that `bodySize` measured.
                final Rect body = UpgradesDrawerElement.this.body(panel.bounds(), panel.bounds(UpgradesDrawerElement.this), Integer.MAX_VALUE, context.text());
                ElementLayouts.stackPositions(UpgradesDrawerElement.this.children, new Rect(body.x() + 6, body.y() + 6, body.width() - 12, body.height() - 12), 2, context.text()).forEach(panel::place);
            }
        });
    }

    /**
     * An empty id or an empty child list is rejected, because the drawer needs both to sync and to
     * have something to show.
     */
    @Override public void validate() { SynchronizedElement.super.validate(); if (common.id().isEmpty() || children.isEmpty()) throw new IllegalArgumentException("Upgrades drawer needs an id and content"); }
    /**
     * The count of drawers among the screen's elements must be exactly one.
     */
    @Override public void validateScreen(final Screen screen) { if (screen.elements().stream().filter(UpgradesDrawerElement.class::isInstance).count() != 1) throw new IllegalArgumentException("Only one upgrades drawer is supported per screen"); }
    @Override public String toString() { return "UpgradesDrawer[" + common + "," + children + "]"; }
}
