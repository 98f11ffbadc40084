/*
 * Left click toggles a working-area display, and each tick refreshes it. The display is driven by
 * the compound tag in the element's AREA state, read fresh on every call. The tooltip offers show
 * or hide depending on current visibility. The static render draws the standard button plus a
 * square-and-cross icon in the area's colour when visible, grey otherwise.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.WorkingAreaButtonElement;

public final class WorkingAreaButtonBehavior implements ElementBehavior {
    private final ElementAccess access;

    public WorkingAreaButtonBehavior(WorkingAreaButtonElement element, ElementAccess access) {
        this.access = access;
    }

    private CompoundTag data() {
        return access.presentation().state().get(access.element(), WorkingAreaButtonElement.AREA);
    }

    @Override
    public Click mouseClicked(double x, double y, int button) {
        // Only the left button toggles; other buttons pass through.
        if (button != 0) return Click.PASS;
        WorkingAreaDisplay.toggle(data());
        ClickSounds.play(access.element());
        return Click.CONSUME;
    }

    @Override
    public void tick() {
        // Pushes the current area data to the display every tick so it follows state changes.
        WorkingAreaDisplay.update(data());
    }

    @Override
    public List<Component> tooltip(int x, int y) {
        return List.of(Component.translatable(WorkingAreaDisplay.visible(data())
                ? "screen.mmdlib.working_area.hide"
                : "screen.mmdlib.working_area.show"));
    }

    public static void render(
            WorkingAreaButtonElement element,
            ElementRenderers.Context context) {
        ButtonRenderer.draw(element, context);
        var data = context.access().state().get(element, WorkingAreaButtonElement.AREA);
        int color = WorkingAreaDisplay.visible(data)
                ? 0xff000000 | WorkingAreaDisplay.color(data)
                : 0xff808080;
        var bounds = context.bounds();
        var graphics = context.graphics();
        // A 10-pixel outline inset 2 pixels, with a one-pixel cross from offset 4 to 10 through
        // offset 6.
        graphics.renderOutline(bounds.x() + 2, bounds.y() + 2, 10, 10, color);
        graphics.fill(bounds.x() + 6, bounds.y() + 4, bounds.x() + 7, bounds.y() + 10, color);
        graphics.fill(bounds.x() + 4, bounds.y() + 6, bounds.x() + 10, bounds.y() + 7, color);
    }
}
