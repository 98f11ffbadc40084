/*
 * Side drawer whose open flag is read from the menu's element state rather than a local field.
 * Opening and closing are requested by submitting an element action, and nothing is submitted
 * while a change is pending. The body size comes from the element, measured with the client font.
 * presentation() publishes that body and the colour for the static render, which draws either the
 * tab or the open frame on the right edge.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.SideDrawerLayout;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.containers.UpgradesDrawerElement;

public class UpgradesDrawer extends Drawer {
    private final UpgradesDrawerElement element;

    public UpgradesDrawer(MachineScreen screen, DrawerDefinition definition) {
        super(screen, definition,
                IconSprite.gui(ResourceLocation.parse("mmdlib:icon_upgrades")),
                0xf0cd82);
        // Requires an element on the definition: orElseThrow fails when it is absent, and the cast
        // fails for any other element type.
        this.element = (UpgradesDrawerElement) definition.element().orElseThrow();
    }

    @Override
    public boolean open() {
        return screen.getMenu()
                .elementStates().get(element, UpgradesDrawerElement.OPEN);
    }

    @Override
    public boolean pending() {
        return screen.getMenu().elementPending(element);
    }

    private boolean setOpen(boolean open) {
        // Returns false without submitting while a change is pending; otherwise returns whether
        // the submission was accepted.
        return !pending() && screen.submitElementAction(element,
                UpgradesDrawerElement.SET_OPEN, open);
    }

    @Override
    public void close() {
        // Only requests a close when the state currently says open.
        if (open()) setOpen(false);
    }

    /**
     * Nothing is held locally to reset; the open flag comes from menu state.
     */
    @Override
    public void closeLocal() {
    }

    @Override
    public boolean restore(Selection selection) {
        if (pending()) return false;
        // When closed, this only requests opening and reports failure; a later call, made once the
        // state reads open, runs activated and succeeds.
        if (!open()) {
            setOpen(true);
            return false;
        }
        activated();
        return true;
    }

    public Rect bodyBounds() {
        // The element returns width and height, measuring its texts with the client font.
        int[] size = element.bodySize(
                text -> Minecraft.getInstance().font.width(ScreenText.component(text)));
        return contentBounds(size[0], size[1], SideDrawerLayout.HeightLimit.SCREEN);
    }

    public record Presentation(Rect body, int colour) {
    }

    @Override
    public <T> Optional<T> presentation(Class<T> capability) {
        // Only the Presentation capability is answered here; any other type goes to the
        // superclass.
        return capability == Presentation.class
                ? Optional.of(capability.cast(new Presentation(bodyBounds(), colour())))
                : super.presentation(capability);
    }

    @Override
    public boolean contains(double x, double y) {
        return tabContains(x, y) || open()
                && (bodyBounds().contains(x, y)
                || SideDrawerLayout.rail(allocatedTabBounds(), bodyBounds()).contains(x, y));
    }

    @Override
    public List<Rect> exclusions() {
        return open()
                ? List.of(tabBounds(), bodyBounds(),
                SideDrawerLayout.rail(allocatedTabBounds(), bodyBounds()))
                : List.of(tabBounds());
    }

    @Override
    public boolean click(double x, double y, int button) {
        if (button == 0 && tabContains(x, y)) {
            var next = !open();
            // activated and remember run only when the request was accepted, using the requested
            // state rather than a confirmed one; the tab click is consumed either way.
            if (setOpen(next)) {
                if (next) activated();
                remember(next, selection());
            }
            return true;
        }
        return false;
    }

    @Override
    public void tooltip(GuiGraphics graphics, int x, int y) {
        if (tabContains(x, y))
            graphics.renderTooltip(Minecraft.getInstance().font,
                    Component.translatable("screen.mmdlib.upgrades.title"), x, y);
    }

    public static void render(UpgradesDrawerElement element,
                              ElementRenderers.Context context) {
        Rect tab = context.bounds();
        // Draws nothing unless the drawer publishes a presentation; otherwise draws the open frame
        // or the tab from the OPEN state.
        context.access().drawerPresentation(element, Presentation.class).ifPresent(presentation -> {
            if (context.access().state().get(element, UpgradesDrawerElement.OPEN))
                SideDrawerRenderer.open(context.graphics(), tab, presentation.body(),
                        Edge.RIGHT, presentation.colour());
            else SideDrawerRenderer.tab(context.graphics(), tab, presentation.colour());
        });
    }
}
