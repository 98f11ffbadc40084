/*
 * Side drawer whose tab is a PopoutElement on the screen and whose body shows that element's text
 * content, word-wrapped and scrollable. Open state and scroll offset are the only fields that
 * change. Body rectangle and wrapped lines are recomputed on each call from the current screen
 * layout and menu value. presentation bundles body, lines and clamped scroll for PopoutRenderer,
 * and clicks on the tab toggle open and record the change through remember.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.SideDrawerLayout;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.elements.PopoutElement;

public final class PopoutDrawer extends Drawer {
    private final PopoutElement element;
    private boolean open;
    private int scroll;

    public PopoutDrawer(final MachineScreen screen, final DrawerDefinition definition) {
        // The definition must carry an element, and it must be a PopoutElement, or construction
        // throws.
        this(screen, definition, (PopoutElement) definition.element().orElseThrow());
    }

    private PopoutDrawer(final MachineScreen screen, final DrawerDefinition definition, final PopoutElement element) {
        super(
                screen,
                definition,
                IconSprite.gui(element.iconOrDefault()),
                element.colour()
        );
        this.element = element;
    }

    @Override
    public boolean available() {
        return screen.visible(element);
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
    public Rect tabBounds() {
        return screen.bounds(element);
    }

    @Override
    public boolean restore(final Selection selection) {
        if (!available()) {
            return true;
        }
        openLocal();
        open = true;
        return true;
    }

    @Override
    public void renderTab(final GuiGraphics graphics) {
    }

    /**
     * Room between the tab and the screen edge on the side the drawer opens toward, less a 4px
     * margin, capped at 150 and floored at 0; e.g. left edge with tab.x 200 gives 150, right edge
     * with width 400 and tab right 380 gives 16.
     */
    private int bodyWidth() {
        final Rect tab = tabBounds();
        final int room = edge() == Edge.LEFT ? tab.x() - 4 : screen.width - tab.right() - 4;
        return Math.max(0, Math.min(150, room));
    }

    private List<FormattedCharSequence> lines() {
        final Font font = Minecraft.getInstance().font;
        final List<Component> content = element.content(
                screen.getMenu().value(element, false),
                screen::text
        );
        final List<FormattedCharSequence> result = new ArrayList<>();
        // 12px less than the body leaves the 6px inset drawBody uses on each side; the floor of 1
        // keeps split's width positive.
        final int width = Math.max(1, bodyWidth() - 12);
        for (final Component paragraph : content) {
            // An empty paragraph is kept as one blank line so spacing between paragraphs survives.
            if (paragraph.getString().isEmpty()) {
                result.add(FormattedCharSequence.EMPTY);
                continue;
            }
            result.addAll(font.split(paragraph, width));
        }
        return result;
    }

    private Rect body() {
        final Rect tab = tabBounds();
        final int width = bodyWidth();
        final int top = SideDrawerLayout.top(screen.panelBounds());
        // At least tall enough to reach from the panel top to the tab's bottom, else 10px per line
        // plus 12px padding; e.g. 5 lines give 62.
        final int height = Math.max(tab.bottom() - top, lines().size() * 10 + 12);
        return contentBounds(width, height, SideDrawerLayout.HeightLimit.PANEL);
    }

    @Override
    public <T> Optional<T> presentation(final Class<T> type) {
        // Only PopoutRenderer.Presentation is supplied; any other type yields empty.
        return type == PopoutRenderer.Presentation.class
                ? presentation().map(type::cast)
                : Optional.empty();
    }

    private Optional<PopoutRenderer.Presentation> presentation() {
        if (!open || !available()) {
            return Optional.empty();
        }
        final Rect body = body();
        final List<FormattedCharSequence> lines = lines();
        // Max scroll is text height minus the inner height; e.g. 20 lines (200px) in a 112px body
        // allow up to 100. The clamped value is stored back, so wheel overshoot is corrected on
        // the next call.
        scroll = Math.clamp(scroll, 0, Math.max(0, lines.size() * 10 - (body.height() - 12)));
        return Optional.of(new PopoutRenderer.Presentation(body, lines, scroll));
    }

    @Override
    public List<Rect> exclusions() {
        if (!available()) {
            return List.of();
        }
        // Closed, only the tab blocks other content; open, the body and the rail joining tab to
        // body do.
        return open
                ? List.of(body(), SideDrawerLayout.rail(tabBounds(), body()))
                : List.of(tabBounds());
    }

    @Override
    public boolean contains(final double x, final double y) {
        return available() && (tabContains(x, y) || open && (
                body().contains(x, y) || SideDrawerLayout.rail(tabBounds(), body()).contains(x, y) && !otherTab(x, y)
        ));
    }

    @Override
    public boolean click(final double x, final double y, final int button) {
        // Only buttons 0 and 1 are handled; any such click inside the drawer is consumed, even off
        // the tab.
        if (button < 0 || button > 1 || !contains(x, y)) {
            return false;
        }
        if (tabContains(x, y)) {
            if (open) {
                close();
            } else {
                openLocal();
                open = true;
            }
            // Records the state after the toggle.
            remember(open, selection());
        }
        return true;
    }

    @Override
    public boolean scroll(final double x, final double y, final double amount) {
        if (!open || !available() || !body().contains(x, y)) {
            return false;
        }
        // Positive amounts scroll up by 10px per unit, one line; the range is enforced later by
        // presentation.
        scroll += (int) (-amount * 10.0);
        return true;
    }

    static void drawTab(final PopoutElement element, final ElementRenderers.Context context) {
        final Rect tab = context.bounds();
        SideDrawerRenderer.tab(context.graphics(), tab, element.colour());
        IconSprite.gui(element.iconOrDefault()).draw(context.graphics(), tab.x() + 3, tab.y() + 3);
    }

    static void drawBody(
            final PopoutElement element,
            final ElementRenderers.Context context,
            final PopoutRenderer.Presentation presentation
    ) {
        final GuiGraphics g = context.graphics();
        final Rect body = presentation.body();
        final Rect tab = context.bounds();
        SideDrawerRenderer.open(g, tab, body, element.edge(), element.colour());
        IconSprite.gui(element.iconOrDefault()).draw(g, tab.x() + 3, tab.y() + 3);
        // The scissor is inset 5px while text starts at 6px, so lines scrolled past the body edges
        // are clipped.
        g.enableScissor(body.x() + 5, body.y() + 5, body.right() - 5, body.bottom() - 5);
        try {
            for (int i = 0; i < presentation.lines().size(); i++) {
                g.drawString(
                        context.access().font(),
                        presentation.lines().get(i),
                        body.x() + 6,
                        body.y() + 6 + i * 10 - presentation.scroll(),
                        0xFF303030,
                        false
                );
            }
        } finally {
            g.disableScissor();
        }
    }
}
