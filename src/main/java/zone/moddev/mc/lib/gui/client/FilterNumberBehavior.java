/*
 * Edits one integer filter setting as a stepper. A click on either half of the control, or one of
 * two key codes, moves the stored value by the element's step within its min and max. step reads
 * the current value from the access's configuration and sends the new one as a decimal string
 * through FilterEdits at index 0, so no value is kept here. render redraws from that same
 * configuration every time it is called.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.api.automation.FilterControl;
import zone.moddev.mc.lib.gui.layout.Rect;

/**
 * Horizontal stepper for a numeric filter value.
 */
final class FilterNumberBehavior implements ElementBehavior {
    private final FilterControl.Number element;
    private final ElementAccess access;

    FilterNumberBehavior(FilterControl.Number element, ElementAccess access) {
        this.element = element;
        this.access = access;
    }

    @Override
    public boolean focusable() {
        return true;
    }

    /**
     * The step is widened to long before it is negated or added, so neither can overflow int
     * before the clamp. For example, current 5, step 2 and max 6 give 7, which clamps to 6 and is
     * sent as "6".
     */
    private void step(boolean forward) {
        long current = FilterDrawing.configuration(access.value()).getInt(element.id());
        FilterEdits.submit(
                access,
                element,
                0,
                Long.toString(Math.clamp(
                        current + (forward ? element.step() : -(long) element.step()),
                        element.min(),
                        element.max())));
    }

    @Override
    public Click mouseClicked(double x, double y, int button) {
        if (button < 0 || button > 1) {
            return Click.PASS;
        }
        // The halves split at the integer midpoint: with x 10 and width 40, a click at 30 or more
        // steps forward and anything left of it steps back.
        step(x >= access.bounds().x() + access.bounds().width() / 2);
        return Click.CONSUME;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Only these two key codes are handled; returning false leaves every other key to the
        // caller.
        if (key != 262 && key != 263) {
            return false;
        }
        step(key == 262);
        return true;
    }

    @Override
    public List<Component> tooltip(int x, int y) {
        return List.of(element.tooltip());
    }

    static void render(FilterControl.Number element, ElementRenderers.Context context) {
        var bounds = context.bounds();
        GuiGraphics graphics = context.graphics();
        FilterDrawing.button(graphics, bounds);
        graphics.drawCenteredString(
                context.access().font(),
                Integer.toString(FilterDrawing.configuration(context.value()).getInt(element.id())),
                bounds.x() + bounds.width() / 2,
                bounds.y() + 5,
                0xffffff);
        FilterDrawing.arrow(graphics, new Rect(bounds.x() + 2, bounds.y() + 4, 6, 8), false);
        FilterDrawing.arrow(graphics, new Rect(bounds.right() - 8, bounds.y() + 4, 6, 8), true);
    }
}
