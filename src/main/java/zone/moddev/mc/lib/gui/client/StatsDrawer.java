/*
 * Shows the text lines of one stats page from the menu's stats component in a side drawer. The
 * drawer has a button that cycles through the pages and a scrollable body. The open flag, selected
 * page id and scroll offset live in this object's fields. layout() resolves the page, recomputes
 * the tab and body rectangles and rewraps the text, and most entry points call it first so hit
 * tests match what is drawn. Wrapped lines are cached until the text, width, font or language
 * instance changes. A consumed click sets a flag that drag and release report until release.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.SideDrawerLayout;
import zone.moddev.mc.lib.gui.runtime.StatsPage;
import zone.moddev.mc.lib.gui.runtime.component.BuiltinMenuComponents;

public final class StatsDrawer extends Drawer {
    private static final int COLOUR = 0xa7cdd6;
    /**
     * Body text and the page label are drawn at three-quarter size, so wrap widths are divided by
     * this factor and each 12-unit text row takes 9 screen pixels.
     */
    private static final float SCALE = 0.75F;
    private boolean open;
    private int scroll;
    private ResourceLocation selected;
    private StatsPage page;
    /**
     * Set when a click lands inside the drawer and cleared by release or resize, so the drags and
     * release that follow are claimed here.
     */
    private boolean handled;
    private Rect tab;
    private Rect body;
    private List<FormattedCharSequence> lines = List.of();
    private List<Component> cachedText = List.of();
    /**
     * Starts at -1 so the first layout always wraps, even when the page text equals the empty
     * cached list.
     */
    private int cachedWidth = -1;
    private Font cachedFont;
    private Language cachedLanguage;

    public StatsDrawer(MachineScreen screen, DrawerDefinition drawer) {
        // Tab icon: three 3-pixel bars, 5 pixels apart, rising to 5, 9 and 13 pixels tall.
        super(screen, drawer, (g, x, y) -> {
            for (int i = 0; i < 3; i++)
                g.fill(x + 2 + i * 5, y + 10 - i * 4, x + 5 + i * 5, y + 15, 0xff30545e);
        }, COLOUR);
    }

    @Override
    public boolean open() {
        return open;
    }

    @Override
    public Rect tabBounds() {
        layout();
        return tab;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public void closeLocal() {
        close();
    }

    @Override
    public void resized() {
        handled = false;
    }

    /**
     * Ignores the saved selection and simply reopens, so it fails while another drawer on the same
     * edge is pending.
     */
    @Override
    public boolean restore(Selection selection) {
        return show();
    }

    private Component text(String key) {
        return Component.translatable("screen.mmdlib.stats." + key);
    }

    public Optional<ResourceLocation> selectedPage() {
        // Refresh layout so the reported page matches what is drawn.
        layout();
        return Optional.ofNullable(selected);
    }

    private List<StatsPage> pages() {
        return screen.getMenu().components().require(BuiltinMenuComponents.STATS).pages();
    }

    private void updatePage() {
        var pages = pages();
        // Keeps the page whose id matches the selection, else falls back to the first page, else
        // null when there are no pages.
        page = pages.stream().filter(candidate -> candidate.id().equals(selected)).findFirst().orElse(pages.isEmpty() ? null : pages.getFirst());
        var next = page == null ? null : page.id();
        // Scroll resets only when the resolved id changes, for example when the selected page
        // vanishes and the first page takes its place.
        if (!Objects.equals(selected, next)) scroll = 0;
        selected = next;
    }

    void layout() {
        updatePage();
        tab = super.tabBounds();
        if (!open) return;
        // Width is the room beside the tab on this edge, capped at 160 and never negative.
        var width = Math.max(0, Math.min(160, SideDrawerLayout.room(edge(), tab, screen.width)));
        var font = Minecraft.getInstance().font;
        var text = page == null ? List.of(text("empty")) : page.lines();
        var language = Language.getInstance();
        // Font and language are compared by identity, so replacing either instance forces a rewrap
        // even when the text is unchanged.
        if (!text.equals(cachedText) || width != cachedWidth || font != cachedFont || language != cachedLanguage) {
            cachedText = text;
            cachedWidth = width;
            cachedFont = font;
            cachedLanguage = language;
            // Wraps in unscaled font units. With a width of 160, (160 - 12) / 0.75 gives 197. The
            // floor of 1 keeps the split width positive when the drawer is narrower than 12.
            lines = text.stream().flatMap(line ->
                    font.split(line, Math.max(1, (int) ((width - 12) / SCALE))).stream()).toList();
        }
        // Requests 28 pixels of header plus 9 pixels per wrapped line.
        body = contentBounds(width, 28 + lines.size() * 9, SideDrawerLayout.HeightLimit.SCREEN);
        // Maximum scroll is total line height minus the visible area below the header. With 20
        // lines (180 px) and a 100 px body, 72 px show, so scroll stays within 0 to 108.
        scroll = Math.clamp(scroll, 0, Math.max(0, lines.size() * 9 - Math.max(0, body.height() - 28)));
    }

    boolean show() {
        // Refuses while a drawer on the same edge is pending; openLocal runs before the flag is
        // set.
        if (screen.drawers().pending(edge())) return false;
        openLocal();
        open = true;
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my) {
        layout();
        drawFrame(g, tab, body, open);
        // The frame is still drawn, but contents are skipped when closed or when the body is under
        // 12 pixels in either direction.
        if (!open || body.width() < 12 || body.height() < 12) return;
        var font = Minecraft.getInstance().font;
        // Outer clip to the body interior; the title and line clips are nested inside it and each
        // is released by its own disable call.
        g.enableScissor(body.x() + 5, body.y() + 4, body.right() - 5, body.bottom() - 4);
        var r = unitBounds();
        // The title clip stops 4 pixels left of the page button, or spans the full width when
        // there is no page; Math.max keeps the right edge from passing the left.
        g.enableScissor(body.x() + 5, body.y() + 4, Math.max(body.x() + 5,
                page == null ? body.right() - 5 : r.x() - 4), body.y() + 19);
        g.drawString(font, text("title"), body.x() + 6, body.y() + 6, 0xff263e45, false);
        g.disableScissor();
        if (page != null) {
            boolean hover = r.contains(mx, my);
            g.fill(r.x(), r.y(), r.right(), r.bottom(), 0xff486e78);
            g.fill(r.x() + 1, r.y() + 1, r.right() - 1, r.bottom() - 1, hover ? 0xffc2e3e9 : 0xffa7cdd6);
            g.fill(r.x() + 1, r.y() + 1, r.right() - 1, r.y() + 2, 0xffd6edf1);
            var label = page == null ? Component.empty() : page.label();
            g.pose().pushPose();
            // Centres the scaled label in the button less 10 pixels reserved for the arrow, with
            // at least a 3 pixel inset.
            g.pose().translate(r.x() + Math.max(3F, (r.width() - 10 - font.width(label) * SCALE) / 2F),
                    r.y() + 4, 0);
            g.pose().scale(SCALE, SCALE, 1);
            g.drawString(font, label, 0, 0, 0xff263e45, false);
            g.pose().popPose();
            // Draws a right-pointing arrow from three columns 5, 3 and 1 pixels tall.
            int ax = r.right() - 6;
            int ay = r.y() + 6;
            int cycle = 0xff41616b;
            g.fill(ax - 1, ay - 2, ax, ay + 3, cycle);
            g.fill(ax, ay - 1, ax + 1, ay + 2, cycle);
            g.fill(ax + 1, ay, ax + 2, ay + 1, cycle);
        }
        // Lines start 24 pixels below the body top; Math.min keeps the clip top from passing its
        // bottom in a short body.
        g.enableScissor(body.x() + 5, Math.min(body.bottom() - 4, body.y() + 24), body.right() - 5, body.bottom() - 4);
        g.pose().pushPose();
        // Scroll shifts the whole block upward, and row i sits at i * 12 font units, which is i *
        // 9 screen pixels.
        g.pose().translate(body.x() + 6, body.y() + 24 - scroll, 0);
        g.pose().scale(SCALE, SCALE, 1);
        for (int i = 0; i < lines.size(); i++)
            g.drawString(font, lines.get(i), 0, i * 12, 0xff263e45, false);
        g.pose().popPose();
        g.disableScissor();
        // The second disable releases the outer body clip.
        g.disableScissor();
    }

    private Rect unitBounds() {
        var label = page == null ? 0 : (int) Math.ceil(Minecraft.getInstance().font.width(page.label()) * SCALE);
        // At least 64 pixels wide, or the scaled label plus 14, but never wider than the body
        // minus 12. A 100-unit label gives 75 + 14 = 89.
        var width = Math.min(Math.max(64, label + 14), Math.max(0, body.width() - 12));
        return new Rect(body.right() - 6 - width, body.y() + 4, width, 14);
    }

    @Override
    public boolean tabContains(double x, double y) {
        layout();
        return tab.contains(x, y);
    }

    @Override
    public void tooltip(GuiGraphics g, int x, int y) {
        // Uses the rectangles from the last layout, covering the tab and, when open, the page
        // button.
        if (tab.contains(x, y) || open && page != null && unitBounds().contains(x, y))
            g.renderComponentTooltip(Minecraft.getInstance().font,
                    List.of(text("title"), text("cycle_tip"), text("tip")), x, y);
    }

    @Override
    public boolean contains(double x, double y) {
        layout();
        // The rail between tab and body counts as inside, except where another drawer's tab sits
        // on it.
        return tab.contains(x, y)
                || open && (body.contains(x, y)
                || SideDrawerLayout.rail(tab, body).contains(x, y) && !otherTab(x, y));
    }

    @Override
    public boolean click(double x, double y, int button) {
        if (!contains(x, y)) {
            // A left or right click on another drawer's tab closes this one without consuming the
            // click.
            if ((button == 0 || button == 1) && otherTab(x, y)) open = false;
            return false;
        }
        handled = true;
        // Other buttons are consumed without any action.
        if (button != 0 && button != 1) return true;
        if (tab.contains(x, y)) {
            if (open) close();
            else show();
            // Stores the new open state with the current selection after each toggle.
            remember(open, selection());
        } else if (open && unitBounds().contains(x, y)) {
            var pages = pages();
            if (pages.isEmpty()) return true;
            int index = 0;
            for (int i = 0; i < pages.size(); i++) if (pages.get(i).id().equals(selected)) index = i;
            // Left click moves to the next page and right click to the previous one, wrapping at
            // the ends. With 3 pages at index 0, a right click gives floorMod(-1, 3) = 2. An
            // unmatched selection counts as index 0.
            selected = pages.get(Math.floorMod(index + (button == 0 ? 1 : -1), pages.size())).id();
            updatePage();
            // Resets here as well, because updatePage leaves scroll alone when cycling a single
            // page returns the same id.
            scroll = 0;
        }
        return true;
    }

    @Override
    public boolean release(double x, double y, int button) {
        var result = handled;
        handled = false;
        return result;
    }

    @Override
    public boolean drag(double x, double y, int button, double dx, double dy) {
        return handled;
    }

    @Override
    public boolean key(int key, int scan, int modifiers) {
        // GLFW key code 256 is Escape; it is consumed only while the drawer is open.
        if (key == 256 && open) {
            close();
            remember(open, selection());
            return true;
        }
        return false;
    }

    @Override
    public boolean scroll(double x, double y, double amount) {
        if (open && contains(x, y)) {
            // Each wheel notch moves 18 pixels, which is two lines; wheel down scrolls down. The
            // next layout clamps the result.
            scroll += amount < 0 ? 18 : -18;
            return true;
        }
        return false;
    }

    @Override
    public List<Rect> exclusions() {
        layout();
        return open ? List.of(tab, body, SideDrawerLayout.rail(tab, body)) : List.of(tab);
    }

}
