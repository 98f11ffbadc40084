/*
 * A side drawer that shows a catalog's recipe choices one group and one page at a time. Its
 * lasting state is open, groupKey and page. layout rebuilds the group list, current group, body
 * rectangle, row height and page size from the catalog whenever rendering, hit testing, scrolling
 * or tooltips need them, so changes to the catalog show up at once. Clicks and scrolling change
 * the group or page and then pass the state to remember; restore reopens the drawer from a saved
 * selection unless the drawer manager reports a pending drawer on the same edge.
 */
package zone.moddev.mc.lib.gui.client.recipe;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.client.Drawer;
import zone.moddev.mc.lib.gui.client.IconSprite;
import zone.moddev.mc.lib.gui.client.MachineScreen;
import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.layout.RecipeDrawerLayout;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.SideDrawerLayout;

public final class RecipeDrawer extends Drawer {
    private final RecipeCatalog catalog;

    private boolean open;
    /**
     * groupKey and page together form the Selection that is saved and restored.
     */
    private String groupKey = "";
    private int page;

    private RecipeCatalog.Group group;
    private List<RecipeCatalog.Group> groups = List.of();
    private Rect body = new Rect(0, 0, 0, 0);
    /**
     * Replaced in layout by the tallest choice height, never below 24.
     */
    private int rowHeight = 24;
    private int pageSize = 1;

    public RecipeDrawer(MachineScreen screen, DrawerDefinition definition, RecipeCatalog catalog) {

        super(screen, definition, IconSprite.gui(ResourceLocation.fromNamespaceAndPath("mmdlib", "icon_recipes")), 0x96B9A5);
        this.catalog = Objects.requireNonNull(catalog);
    }

    @Override
    public boolean open() {

        return open;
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

    public Drawer.Selection selection() {

        return new Drawer.Selection(groupKey, page);
    }

    @Override
    public boolean restore(Drawer.Selection selection) {

        // While the drawer manager has something pending on this edge, restoring is refused and
        // the drawer stays closed.
        if (screen.drawers().pending(edge())) {
            return false;
        }
        groupKey = selection.key().isEmpty() ? catalog.initialGroup() : selection.key();
        page = selection.offset();
        // The body is laid out right after opening, so the first render and hit tests have real
        // bounds.
        openLocal();
        open = true;
        layout();
        return true;
    }

    private void layout() {

        groups = catalog.groups();
        // A key that matches no group falls back to the first group, or to null when the catalog
        // has none; the page resets when the resolved group differs from the stored key.
        group = groups.stream().filter(g -> g.key().equals(groupKey)).findFirst().orElse(groups.isEmpty() ? null : groups.getFirst());
        var next = group == null ? "" : group.key();
        if (!next.equals(groupKey)) {
            page = 0;
        }
        groupKey = next;

        // Minimum panel width and row height; larger recipes widen them.
        int width = 160, rawHeight = 24;
        if (group != null) {
            for (var choice : group.choices()) {
                width = Math.max(width, choice.presentation().width());
                rawHeight = Math.max(rawHeight, choice.presentation().height());
            }
        }
        // rowHeight takes the raw height here, so a choice 40 pixels tall makes every row 40
        // pixels.
        body = RecipeDrawerLayout.body(edge(), allocatedTabBounds(), screen.panelBounds(), screen.width, screen.drawerBottom(), width, rawHeight);
        pageSize = RecipeDrawerLayout.pageSize(body, rowHeight = rawHeight);
        // Keeps the page in range after the catalog or size changes; for example page 5 with 7
        // choices and 3 per page becomes page 2.
        page = Math.clamp(page, 0, pages() - 1);
    }

    private int pages() {

        // Rounds up, so 7 choices at 3 per page give 3 pages; an empty or missing group still
        // counts as one page, keeping the clamp range valid.
        return Math.max(1, Math.ceilDiv(group == null ? 0 : group.choices().size(), pageSize));
    }

    public Rect bodyBounds() {

        layout();
        return body;
    }

    public List<RecipeCatalog.Choice> visibleRecipes() {

        layout();
        if (group == null) {
            return List.of();
        }
        int start = page * pageSize;
        // layout has just clamped the page, so start is never past the list end; an empty group
        // yields subList(0, 0).
        return group.choices().subList(start, Math.min(group.choices().size(), start + pageSize));
    }

    /**
     * Group arrows sit in the top corners and page arrows in the bottom corners, each inset 5
     * pixels from the body sides.
     */
    private Rect previousGroup() {

        return new Rect(body.x() + 5, body.y() + 4, 16, 18);
    }

    private Rect nextGroup() {

        return new Rect(body.right() - 21, body.y() + 4, 16, 18);
    }

    private Rect previousPage() {

        return new Rect(body.x() + 5, body.bottom() - 20, 16, 16);
    }

    private Rect nextPage() {

        return new Rect(body.right() - 21, body.bottom() - 20, 16, 16);
    }

    private Rect content() {

        return RecipeDrawerLayout.content(body);
    }

    @Override
    public void renderForeground(GuiGraphics g, int mx, int my) {

        if (!open) {
            return;
        }
        var choices = visibleRecipes();
        drawFrame(g, tabBounds(), body, true);
        var font = Minecraft.getInstance().font;
        // Scissors nest: this one clips to the body inset by 4, and the inner one at the content
        // area further narrows it; each finally pops one level even if a presentation throws.
        g.enableScissor(body.x() + 4, body.y() + 4, body.right() - 4, body.bottom() - 4);
        try {
            if (group != null) {
                g.renderItem(group.icon(), body.x() + 24, body.y() + 5);
                // The title starts right of the icon and is cut to the body width minus 68 pixels,
                // never below zero.
                g.drawString(font, font.plainSubstrByWidth(group.title().getString(), Math.max(0, body.width() - 68)), body.x() + 44, body.y() + 9, 0xFF263E35, false);
            }
            arrow(g, previousGroup(), "<", groups.size() > 1);
            arrow(g, nextGroup(), ">", groups.size() > 1);
            arrow(g, previousPage(), "<", page > 0);
            arrow(g, nextPage(), ">", page + 1 < pages());
            // The label shows the page one-based, such as 1 of 3.
            var label = Component.translatable("screen.mmdlib.recipes.page", page + 1, pages());
            g.drawString(font, label, body.x() + (body.width() - font.width(label)) / 2, body.bottom() - 16, 0xFF263E35, false);

            var content = content();
            g.enableScissor(content.x(), content.y(), content.right(), content.bottom());
            try {
                if (choices.isEmpty()) {
                    g.drawString(font, Component.translatable("screen.mmdlib.recipes.empty"), content.x(), content.y(), 0xFF555555, false);
                }
                for (int i = 0; i < choices.size(); i++) {
                    // Rows stack at rowHeight intervals, so row i starts i times rowHeight below
                    // the content top.
                    var row = new Rect(content.x(), content.y() + i * rowHeight, content.width(), rowHeight);
                    if (row.contains(mx, my)) {
                        g.fill(row.x(), row.y(), row.right(), row.bottom(), 0x3058BD98);
                    }
                    g.pose().pushPose();
                    try {
                        // Each presentation draws in its own coordinates, with the row's top-left
                        // corner as 0,0.
                        g.pose().translate(row.x(), row.y(), 0.0F);
                        choices.get(i).presentation().draw(g);
                    } finally {
                        g.pose().popPose();
                    }
                }
            } finally {
                g.disableScissor();
            }
        } finally {

            g.disableScissor();
        }
    }

    private static void arrow(GuiGraphics g, Rect r, String text, boolean enabled) {

        g.drawString(Minecraft.getInstance().font, text, r.x() + 5, r.y() + 4, enabled ? 0xFF263E35 : 0xFF999999, false);
    }

    @Override
    public List<Rect> exclusions() {

        if (!open) {
            // A closed drawer reserves only its tab.
            return List.of(tabBounds());
        }
        layout();
        return List.of(tabBounds(), body, SideDrawerLayout.rail(tabBounds(), body));
    }

    @Override
    public boolean contains(double x, double y) {

        if (!open) {
            return tabContains(x, y);
        }
        layout();
        // The rail belongs to this drawer except where another tab sits on it.
        return tabContains(x, y) || body.contains(x, y) || (SideDrawerLayout.rail(tabBounds(), body).contains(x, y) && !otherTab(x, y));
    }

    @Override

    public boolean covers(double x, double y) {

        if (!open) {
            return false;
        }
        layout();
        return body.contains(x, y) || SideDrawerLayout.rail(tabBounds(), body).contains(x, y);
    }

    @Override
    public boolean click(double x, double y, int button) {

        if (!contains(x, y)) {
            return false;
        }
        // Clicks with other buttons inside the drawer are consumed but change nothing.
        if (button != 0) {
            return true;
        }
        if (tabContains(x, y)) {
            if (open) {
                close();
            } else {
                // Opening from the tab reuses the current group and page.
                restore(selection());
            }
        } else if (open) {
            if (previousGroup().contains(x, y)) {
                changeGroup(-1);
            } else if (nextGroup().contains(x, y)) {
                changeGroup(1);
            } else if (previousPage().contains(x, y)) {
                page = Math.max(0, page - 1);
            } else if (nextPage().contains(x, y)) {
                page = Math.min(pages() - 1, page + 1);
            } else if (content().contains(x, y)) {
                var choices = visibleRecipes();
                // The row index comes from the vertical offset; with 24-pixel rows, a click 50
                // pixels below the content top lands in row 2.
                int row = (int) (y - content().y()) / rowHeight;
                // Clicks below the last visible row are ignored; the catalog's answer decides
                // whether the drawer closes.
                if (row < choices.size() && catalog.select(group, choices.get(row))) {
                    close();
                }
            }
        }
        // The state is passed on after every left click inside the drawer, including clicks that
        // change nothing.
        remember(open, selection());
        return true;
    }

    private void changeGroup(int delta) {

        if (groups.isEmpty()) {
            return;
        }
        // floorMod wraps around at both ends; with 3 groups, stepping back from index 0 gives
        // index 2.
        groupKey = groups.get(Math.floorMod(groups.indexOf(group) + delta, groups.size())).key();
        page = 0;
    }

    @Override
    public boolean scroll(double x, double y, double amount) {

        if (!open) {
            return false;
        }
        layout();
        if (open && body.contains(x, y)) {
            // Scrolling up (positive amount) moves back a page, scrolling down moves forward,
            // clamped to the existing pages.
            page = Math.clamp(page + (amount > 0 ? -1 : amount < 0 ? 1 : 0), 0, pages() - 1);
            remember(true, selection());
            return true;
        }
        return false;
    }

    @Override
    public void tooltip(GuiGraphics g, int x, int y) {

        // Tooltip hit testing must track resized recipe cards outside rendering.
        if (open) {
            layout();
        }
        List<Component> lines = List.of();
        if (tabContains(x, y)) {
            lines = List.of(Component.translatable("screen.mmdlib.recipes.title"));
        } else if (open && content().contains(x, y)) {
            var choices = visibleRecipes();
            // The presentation receives the pointer relative to the top-left corner of its own
            // row.
            int row = (y - content().y()) / rowHeight;
            if (row < choices.size()) {
                lines = choices.get(row).presentation().tooltip(x - content().x(), y - content().y() - row * rowHeight);
            }
        } else if (open && (previousGroup().contains(x, y) || nextGroup().contains(x, y))) {
            // Hovering either group arrow shows the same group hint.
            lines = List.of(Component.translatable("screen.mmdlib.recipes.group"));
        }
        if (!lines.isEmpty()) {
            g.renderComponentTooltip(Minecraft.getInstance().font, lines, x, y);
        }
    }
}
