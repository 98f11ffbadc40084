/*
 * Shows a boolean filter setting as a flat button with a state icon. A left or right click, or
 * either of two key codes, sends an empty value through FilterEdits at index 0. The stored boolean
 * is never changed here; the tooltip and the icon are both chosen by reading it back from the
 * configuration.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.api.automation.FilterControl;
import zone.moddev.mc.lib.gui.layout.Rect;

/**
 * Flat texture toggle with one icon per state.
 */
final class FilterToggleBehavior implements ElementBehavior {
    private final FilterControl.Toggle element;
    private final ElementAccess access;

    FilterToggleBehavior(FilterControl.Toggle element, ElementAccess access) {
        this.element = element;
        this.access = access;
    }

    @Override
    public boolean focusable() {
        return true;
    }

    @Override
    public Click mouseClicked(double x, double y, int button) {
        if (button < 0 || button > 1) {
            return Click.PASS;
        }
        FilterEdits.submit(access, element, 0, "");
        return Click.CONSUME;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key != 257 && key != 32) {
            return false;
        }
        // Keys reuse the left-click path, and mouseClicked ignores the coordinates it is given.
        mouseClicked(0, 0, 0);
        return true;
    }

    @Override
    public List<Component> tooltip(int x, int y) {
        return List.of(FilterDrawing.configuration(access.value()).getBoolean(element.id())
                ? element.selectedTooltip()
                : element.tooltip());
    }

    static void render(FilterControl.Toggle element, ElementRenderers.Context context) {
        var bounds = context.bounds();
        GuiGraphics graphics = context.graphics();
        boolean selected = FilterDrawing.configuration(context.value()).getBoolean(element.id());
        ElementDrawing.sprite(
                graphics,
                context.hovered() ? "button_flat_highlighted" : "button_flat",
                bounds);
        // The background sprite changes on hover. The state icon is drawn 10 by 10, inset 2 pixels
        // from the top-left corner.
        graphics.blitSprite(
                selected ? element.selectedIcon() : element.icon(),
                bounds.x() + 2,
                bounds.y() + 2,
                10,
                10);
        // When both states share one icon, an underline marks the selected state.
        if (selected && element.icon().equals(element.selectedIcon())) {
            graphics.fill(
                    bounds.x() + 3,
                    bounds.bottom() - 3,
                    bounds.right() - 3,
                    bounds.bottom() - 2,
                    0xffeeeeee);
        }
    }
}
