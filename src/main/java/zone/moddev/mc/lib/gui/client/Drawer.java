/*
 * Base for a side drawer attached to a machine screen: a tab on one edge that may expand to show a
 * body. Its id and edge are fixed at construction from the definition, while the definition itself
 * is attached afterwards by DrawerFactories.create, which checks that the two agree. Layout, tab
 * placement and memory calls go through screen.drawers(). The input, render and lifecycle hooks
 * default to doing nothing or reporting unhandled or empty, so subclasses override only what they
 * use.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.SideDrawerLayout;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.Element;

public abstract class Drawer {
    protected final MachineScreen screen;
    private final String id;
    private final Edge edge;
    private final IconSprite iconSprite;
    private final int colour;
    /**
     * Null until attach runs; set once per instance.
     */
    private DrawerDefinition definition;

    protected Drawer(MachineScreen screen, DrawerDefinition definition, IconSprite iconSprite, int colour) {
        this(screen, definition.id(), definition.placement().edge(), iconSprite, colour);
    }

    final void attach(DrawerDefinition definition) {
        // Rejects a second attach and any definition whose id or edge differs from the ones
        // captured by the constructor.
        if (this.definition != null || !id.equals(definition.id()) || edge != definition.placement().edge()) {
            throw new IllegalArgumentException("Drawer instance does not match its registered identity: " + definition.id());
        }
        this.definition = definition;
    }

    public final DrawerDefinition definition() {
        return Objects.requireNonNull(definition, "Drawer was not created by a registered factory");
    }

    private Drawer(MachineScreen screen, String id, Edge edge, IconSprite iconSprite, int colour) {
        this.screen = Objects.requireNonNull(screen);
        this.id = Objects.requireNonNull(id);
        this.edge = Objects.requireNonNull(edge);
        this.iconSprite = Objects.requireNonNull(iconSprite);
        this.colour = colour;
    }

    public final String id() {
        return id;
    }

    public final Edge edge() {
        return edge;
    }

    public IconSprite iconSprite() {
        return iconSprite;
    }

    public int colour() {
        return colour;
    }

    /**
     * State a drawer saves and restores across screens through DrawerMemory; the no-argument form
     * is what selection() returns by default.
     */
    public record Selection(String key, int offset) {
        public Selection {
            Objects.requireNonNull(key);
        }

        public Selection() {
            this("", 0);
        }
    }

    public boolean available() {
        return true;
    }

    /**
     * While true, DrawerMemory.capture leaves this edge's remembered preference unchanged.
     */
    public boolean pending() {
        return false;
    }

    /**
     * DrawerMemory.capture remembers the first available drawer on an edge whose open() returns
     * true.
     */
    public abstract boolean open();

    public Rect tabBounds() {
        return allocatedTabBounds();
    }

    protected final Rect allocatedTabBounds() {
        return screen.drawers().tabBounds(this);
    }

    public <T> Optional<T> presentation(Class<T> type) {
        return Optional.empty();
    }

    public Optional<Integer> groupColour(Element element) {
        return Optional.empty();
    }

    public abstract void close();

    public void closeLocal() {
    }

    /**
     * Returning true tells DrawerMemory the restore is finished, so it stops retrying; false keeps
     * it queued for later calls.
     */
    public boolean restore(Selection selection) {
        return true;
    }

    public Selection selection() {
        return new Selection();
    }

    protected final void remember(boolean open, Selection selection) {
        screen.drawers().remember(this, open, selection);
    }

    protected final void activated() {
        screen.drawers().activated(this);
    }

    protected final void openLocal() {
        screen.drawers().openLocal(this);
    }

    protected final boolean otherTab(double x, double y) {
        return screen.drawers().otherTab(this, x, y);
    }

    /**
     * Unavailable drawers never report a hit, even when the point lies inside their tab.
     */
    public boolean tabContains(double x, double y) {
        return available() && tabBounds().contains(x, y);
    }

    /**
     * Draws the open frame joining tab and body when expanded, otherwise only the tab; the icon is
     * drawn over either.
     */
    protected final void drawFrame(GuiGraphics graphics, Rect tab, Rect body, boolean expanded) {
        if (expanded) {
            SideDrawerRenderer.open(graphics, tab, body, edge, colour());
        } else {
            SideDrawerRenderer.tab(graphics, tab, colour());
        }
        drawIcon(graphics, tab);
    }

    /**
     * Body bounds come from the panel bounds, the screen's drawer bottom and this drawer's
     * allocated tab, so overriding tabBounds does not move the body.
     */
    protected final Rect contentBounds(int width, int height, SideDrawerLayout.HeightLimit limit) {
        return SideDrawerLayout.topBody(screen.panelBounds(), screen.drawerBottom(),
                edge(), allocatedTabBounds(), width, height, limit);
    }

    protected void drawIcon(GuiGraphics graphics, Rect tab) {
        // The icon sits 3 right and 4 down from the tab's top-left corner.
        iconSprite().draw(graphics, tab.x() + 3, tab.y() + 4);
    }

    public void renderTab(GuiGraphics graphics) {
        if (!available()) {
            return;
        }
        Rect tab = tabBounds();
        SideDrawerRenderer.tab(graphics, tab, colour());
        drawIcon(graphics, tab);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    public boolean covers(double x, double y) {
        return false;
    }

    public void tooltip(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    public Optional<List<Component>> nativeTooltip(Slot slot, List<Component> vanilla, int mouseX, int mouseY) {
        return Optional.empty();
    }

    /**
     * The tab area is excluded only while available; an unavailable drawer excludes nothing.
     */
    public List<Rect> exclusions() {
        return available() ? List.of(tabBounds()) : List.of();
    }

    public boolean contains(double x, double y) {
        return tabContains(x, y);
    }

    public boolean click(double x, double y, int button) {
        return false;
    }

    public boolean key(int key, int scan, int modifiers) {
        return false;
    }

    public boolean keyReleased(int key, int scan, int modifiers) {
        return false;
    }

    public boolean character(char character, int modifiers) {
        return false;
    }

    public boolean scroll(double x, double y, double amount) {
        return false;
    }

    public boolean drag(double x, double y, int button, double dx, double dy) {
        return false;
    }

    public boolean release(double x, double y, int button) {
        return false;
    }

    public void mouseMoved(double x, double y) {
    }

    public void resized() {
    }

    public void tick() {
    }

    /**
     * Removal reuses the resize hook by default.
     */
    public void removed() {
        resized();
    }
}
