/*
 * Gives a context container a back action: a click near the top-left corner of its bounds, or
 * Escape, sends the BACK action and, when that action is accepted, records navigation back to the
 * context's default view. Both inputs do nothing while the default view is already selected.
 */
package zone.moddev.mc.lib.gui.client;

import org.lwjgl.glfw.GLFW;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.containers.ContextElement;

public class ContextBehavior extends NavigableBehavior {
    private final ContextElement context;

    public ContextBehavior(ContextElement context, ElementAccess access) {
        super(context, access);
        this.context = context;
    }

    private String id() {
        return context.common().id().orElseThrow();
    }

    private String defaultView() {
        return context.defaultView().common().id().orElseThrow();
    }

    /**
     * Returns true whenever a non-default view is selected, even if the BACK click is refused, so
     * the input is still consumed.
     */
    private boolean back() {
        if (context.selected(access.presentation().state()).equals(defaultView())) {
            return false;
        }
        if (access.click(ContextElement.BACK, 0, 0)) {
            NavigationMemory.navigate(access, id(), defaultView());
        }
        return true;
    }

    @Override
    protected Click click(double x, double y, int button) {
        Rect bounds = access.bounds();
        return x < bounds.x() + 12 && y < bounds.y() + 12 && back() ? Click.CONSUME : Click.PASS;
    }

    @Override
    public boolean shortcut(int key, int scan, int modifiers) {
        return key == GLFW.GLFW_KEY_ESCAPE && back();
    }
}
