/*
 * Wraps a vanilla EditBox to edit a text filter setting, keeping a 12-pixel strip on the right for
 * a submit arrow. sync runs on construction, on every tick, click and render: it moves the box to
 * the current bounds and reloads the stored text while the box is unfocused. Typed text reaches
 * the configuration only when it is submitted, by the arrow or by one of two key codes, through
 * FilterEdits at index 0.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.api.automation.FilterControl;
import zone.moddev.mc.lib.gui.layout.Rect;

/**
 * Text field editor for a filter value, with a submit button on the right.
 */
final class FilterTextBehavior implements ElementBehavior, FilterControlPresentation {
    private final FilterControl.Text element;
    private final ElementAccess access;
    private final EditBox field;

    FilterTextBehavior(FilterControl.Text element, ElementAccess access) {
        this.element = element;
        this.access = access;
        // The initial position and width are overwritten by the sync call at the end of the
        // constructor.
        field = new EditBox(access.presentation().font(), 0, 0, 80, 16, element.tooltip());
        field.setMaxLength(element.maxLength());
        sync();
    }

    private void sync() {
        var bounds = access.bounds();
        field.setX(bounds.x());
        field.setY(bounds.y());
        // The width leaves room for the submit strip but never drops below 12: bounds width 60
        // gives 48, and width 20 gives 12.
        field.setWidth(Math.max(12, bounds.width() - 12));
        // Reloading only while unfocused keeps the periodic sync from overwriting text the user is
        // still typing.
        if (!field.isFocused()) {
            field.setValue(FilterDrawing.configuration(access.value()).getString(element.id()));
        }
    }

    @Override
    public boolean focusable() {
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
        field.setFocused(focused);
    }

    @Override
    public void tick() {
        sync();
    }

    @Override
    public Click mouseClicked(double x, double y, int button) {
        if (button < 0 || button > 1) {
            return Click.PASS;
        }
        sync();
        // The rightmost 12 pixels act as the submit button; the arrow drawn at right minus 10 sits
        // inside that strip.
        if (x >= access.bounds().right() - 12) {
            FilterEdits.submit(access, element, 0, field.getValue());
            return Click.CONSUME;
        }
        field.setFocused(true);
        field.mouseClicked(x, y, button);
        return Click.CAPTURE;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == 256) {
            // This key is declined rather than passed to the box, so the caller can act on it.
            return false;
        }
        if (key == 257 || key == 335) {
            FilterEdits.submit(access, element, 0, field.getValue());
            return true;
        }
        // Every other key goes to the edit box for cursor movement and editing.
        return field.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        return field.charTyped(c, modifiers);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return field.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        return field.mouseReleased(x, y, button);
    }

    @Override
    public void cancelInteraction() {
        field.setFocused(false);
    }

    @Override
    public List<Component> tooltip(int x, int y) {
        return List.of(element.tooltip());
    }

    @Override
    public void render(ElementRenderers.Context context) {
        sync();
        field.render(context.graphics(), context.mouseX(), context.mouseY(), context.partialTick());
        var bounds = context.bounds();
        var submit = new Rect(bounds.right() - 10, bounds.y() + 3, 8, 10);
        FilterDrawing.button(context.graphics(), submit);
        FilterDrawing.arrow(context.graphics(), submit, true);
    }
}
