/*
 * Computes a screen's geometry once: body elements are stacked under a fixed 20-pixel title band,
 * each layout contribution's footer is centered below them, and the panel size follows from the
 * widest and tallest of these. arrange runs a fixed order: base slots, then each contribution's
 * finish through a Panel adapter that can place, shift or grow, then drawer tabs, then per-element
 * offsets wrapped by beforeOffsets and resolveOffsets, and finally named regions. Child slots
 * returned by childLayout are relative and become absolute when placed. bounds, panel and region
 * only read the finished result.
 */
package zone.moddev.mc.lib.gui.layout;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.drawer.DrawerRegistry;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.sync.ElementStateView;

/**
 * A screen's geometry: the panel size, every element's bounds, the drawer tabs and the named layout
 * regions, computed once so that rendering and hit-testing read the same result.
 */
public final class ScreenLayout {
	public static final int PANEL_MARGIN = 7;
	public static final int GAP = 4;

	/**
	 * Keyed by reference, so two equal but distinct elements still get separate slots.
	 */
	private final Map<Element, Rect> bounds = new IdentityHashMap<>();
	private final LayoutContext text;
	private List<DrawerDefinition> drawers = List.of();

	/** The resolved side drawers. */
	public List<DrawerDefinition> drawers() {
		return drawers;
	}

	/**
	 * Filled by arrange in element order; that order also sets footer stacking and finish order.
	 */
	private List<LayoutContribution> contributions = List.of();
	/**
	 * Footer slots computed by place; each is removed when handed to its contribution.
	 */
	private final java.util.Map<LayoutContribution, Rect> footers = new IdentityHashMap<>();
	/**
	 * Region ids must be unique across all contributions, or arrange throws.
	 */
	private final java.util.Map<ResourceLocation, Rect> regions = new java.util.HashMap<>();
	private Rect panel;

	private ScreenLayout(LayoutContext text) {
		this.text = text;
	}

	/** Lays out a screen without automation or redstone drawers. */
	public static ScreenLayout of(Screen screen, TextMeasure text) {
		return of(screen, text, false);
	}

	/** Lays out a screen, optionally with the automation drawer. */
	public static ScreenLayout of(Screen screen, TextMeasure text, boolean automation) {
		return of(screen, text, automation, Map.of());
	}

	/** Lays out a screen with the given view values, optionally with the automation drawer. */
	public static ScreenLayout of(Screen screen, TextMeasure text, boolean automation, Map<String, String> views) {
		return of(screen, text, automation, false, views);
	}

	/** Lays out a screen with the given view values, optionally with the automation and redstone drawers. */
	public static ScreenLayout of(Screen screen, TextMeasure text, boolean automation, boolean redstone, Map<String, String> views) {
		var context = new LayoutContext(text, views);
		return arrange(screen, context, DrawerRegistry.GLOBAL.resolve(DrawerRegistry.legacy(screen, context, automation, redstone)));
	}

	/**
	 * Same as the views overload, but reads view values from live element state.
	 */
	public static ScreenLayout of(Screen screen, TextMeasure text, boolean automation, boolean redstone, ElementStateView state) {
		var context = new LayoutContext(text, state);
		return arrange(screen, context, DrawerRegistry.GLOBAL.resolve(DrawerRegistry.legacy(screen, context, automation, redstone)));
	}

	/** Resolves drawers through the given host. */
	public static ScreenLayout of(Screen screen, TextMeasure text, ScreenHost host, ElementStateView state) {
		var context = new LayoutContext(text, state);
		return arrange(screen, context, DrawerRegistry.GLOBAL.resolve(new DrawerRegistry.Context(screen, context, host)));
	}

	/** Uses already resolved drawers. */
	public static ScreenLayout of(Screen screen, TextMeasure text, List<DrawerDefinition> drawers, ElementStateView state) {
		return arrange(screen, new LayoutContext(text, state), List.copyOf(drawers));
	}

	private static ScreenLayout arrange(Screen screen, LayoutContext text, List<DrawerDefinition> drawers) {
		var layout = new ScreenLayout(text);
		layout.drawers = drawers;
		var context = new LayoutContribution.Context(screen, text, drawers);
		// Contributions must exist before place runs, since place reads their claimed roots and
		// footer sizes.
		layout.contributions = screen.elements().stream().flatMap(element -> element.layoutContribution(context).stream()).toList();
		layout.place(screen);
		// Adapter through which contributions move slots and grow the panel during finish and the
		// offset passes.
		var placement = new LayoutContribution.Panel() {
			@Override public Rect bounds() { return layout.panel(); }
			@Override public Rect bounds(Element element) { return layout.bounds(element); }
			@Override public void place(Element element, Rect bounds) {
				layout.placeAt(element, bounds.x(), bounds.y(), bounds.width(), bounds.height());
			}
			@Override public void shift(Element element, int dx, int dy) { layout.shift(element, dx, dy); }
			@Override public void shiftBelow(int y, int amount) {
				for (Element element : screen.body()) layout.shiftBelow(element, y, amount);
				for (Element element : screen.implicitElements()) layout.shiftBelow(element, y, amount);
				// Pending footers at or below y also move; footers already handed out are no
				// longer in the map and stay put.
				layout.footers.replaceAll((contribution, bounds) -> bounds.y() >= y ? bounds.offset(0, amount) : bounds);
			}
			// Growing keeps the origin at 0,0 and extends only the height.
			@Override public void grow(int amount) { layout.panel = new Rect(0, 0, layout.panel.width(), layout.panel.height() + amount); }
		};
		for (var plan : layout.contributions) {
			// Removing the footer first hands it over exactly once, so later shiftBelow calls from
			// other contributions no longer move it.
			var footer = layout.footers.remove(plan);
			if (footer != null) plan.footer(footer);
			plan.finish(placement);
		}
		// Tabs come after every finish so they see the panel height after any grow.
		layout.placeTabs();
		layout.contributions.forEach(contribution -> contribution.beforeOffsets(placement));
		// Offsets run only after base slots and tabs exist, so they move final positions rather
		// than being overwritten.
		layout.applyOffsets(screen);
		layout.contributions.forEach(contribution -> contribution.resolveOffsets(placement));
		for (var plan : layout.contributions) plan.regions().forEach((id, rect) -> {
			if (layout.regions.putIfAbsent(id, rect) != null) throw new IllegalArgumentException("Duplicate layout region: " + id);
		});
		return layout;
	}

	private void shiftBelow(Element element, int start, int dy) {
		var rect = bounds.get(element);
		// Elements without a slot are skipped, but their children are still visited; an element
		// starting exactly at start moves too.
		if (rect != null && rect.y() >= start) bounds.put(element, rect.offset(0, dy));
		for (var child : element.children()) shiftBelow(child, start, dy);
	}

	public Rect panel() {
		return panel;
	}

	public java.util.Optional<Rect> region(ResourceLocation id) {
		return java.util.Optional.ofNullable(regions.get(id));
	}

	public Rect bounds(Element element) {
		var rect = bounds.get(element);
		// Throws instead of returning null, so a missing slot surfaces at the caller.
		if (rect == null) throw new IllegalArgumentException("Not on this screen: " + element);
		return rect;
	}

	private int[] size(Element element) { return ElementLayouts.size(element, text); }

	/** {@code {widestChild, heightSum}} for vertical stacking. */
	private int[] stack(List<Element> children, int gap) {
		return ElementLayouts.stack(children, gap, text);
	}

	private void place(Screen screen) {
		// Every element is prepared before any size is measured.
		screen.forEach(element -> element.prepareLayout(text));
		var claimed = java.util.Collections.newSetFromMap(new IdentityHashMap<Element, Boolean>());
		for (var plan : contributions) for (var root : plan.claimedRoots()) {
			// Claimed roots must be direct body elements, each claimed by one contribution; they
			// are left out of the stack for that contribution to place.
			if (screen.body().stream().noneMatch(element -> element == root)) throw new IllegalArgumentException("Layout contribution must claim a body root");
			if (!claimed.add(root)) throw new IllegalArgumentException("Body root claimed twice");
		}
		var bodyElements = screen.body().stream().filter(element -> !claimed.contains(element)).toList();
		int[] body = stack(bodyElements, GAP);
		var footers = contributions.stream().map(LayoutContribution::footerSize).toList();
		// Example: widest body child 100 and title width 120 give 134.
		int width = Math.max(body[0], text.width(screen.title()) + 14);
		int titleHeight = 20;
		// Example: body height sum 60 gives 80; two footers of heights 10 and 12 add 4+10+4+12,
		// then the 7 below make 117.
		int height = body[1] + titleHeight;
		for (var footer : footers) if (footer.isPresent()) {
			width = Math.max(width, footer.get().width() + 14);
			height += GAP + footer.get().height();
		}
		if (footers.stream().anyMatch(java.util.Optional::isPresent)) height += 7;

		int y = titleHeight;
		for (Element element : bodyElements) {
			int[] size = size(element);
			// Stretched elements take the final panel width, which may come from the title or a
			// footer.
			int w = element.stretchToPanel() ? width : size[0];
			placeAt(element, 0, y, w, size[1]);
			y += size[1] + GAP;
		}
		panel = new Rect(0, 0, width, height);

		// Mirrors the height sum above, starting right under the stacked body.
		int footerY = body[1] + titleHeight;
		for (int i = 0; i < contributions.size(); i++) {
			var footer = footers.get(i);
			if (footer.isEmpty()) continue;
			var size = footer.get();
			footerY += GAP;
			// Centered horizontally: a 40-wide footer on a 134-wide panel sits at x 47.
			this.footers.put(contributions.get(i), new Rect((width - size.width()) / 2, footerY, size.width(), size.height()));
			footerY += size.height();
		}
		// Drawers without an element of their own still need room for their tabs, so the panel
		// height is raised to the tab minimum.
		if (drawers.stream().anyMatch(drawer -> drawer.element().isEmpty())) {
			panel = new Rect(0, 0, width, Math.max(height, DrawerTabs.minimumHeight(drawers)));
		}
	}

	/** Assigns {@code element} this absolute slot and lays out its own children inside it. */
	private void placeAt(Element element, int x, int y, int width, int height) {
		bounds.put(element, new Rect(x, y, width, height));
		element.childLayout(new Rect(0, 0, width, height), text)
				.forEach((child, slot) -> placeAt(child, x + slot.x(), y + slot.y(), slot.width(), slot.height()));
	}

	/** Places the drawer tabs along the panel edges and lays out any tab elements in them. */
	private void placeTabs() {
		var tabs = DrawerTabs.place(drawers, panel, panel.bottom(), definition -> true);
		tabs.forEach((definition, tab) -> {
			// Tabs are not allowed to hang below the panel; the error names the edge that lacks
			// height.
			if (tab.bottom() > panel.height()) throw new IllegalArgumentException("The tabs on the " + definition.placement().edge().name().toLowerCase(java.util.Locale.ROOT) + " edge need more panel height");
			definition.element().ifPresent(element -> placeAt(element, tab.x(), tab.y(), tab.width(), tab.height()));
		});
	}

	/** Applies element offsets after every base slot has been resolved. */
	private void applyOffsets(Screen screen) {
		for (var element : screen.elements()) {
			var common = element.common();
			// Zero offsets are skipped, leaving those subtrees untouched.
			if (common.offsetX() != 0 || common.offsetY() != 0) shift(element, common.offsetX(), common.offsetY());
		}
	}

	/** Moves an element together with its whole subtree. */
	private void shift(Element element, int dx, int dy) {
		bounds.put(element, bounds.get(element).offset(dx, dy));
		// Children move by the same amount, so their positions relative to the parent are kept.
		for (var child : element.children()) shift(child, dx, dy);
	}
}
