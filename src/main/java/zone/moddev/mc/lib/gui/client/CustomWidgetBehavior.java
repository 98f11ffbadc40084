/*
 * Bridges a custom element to the widget instance registered for its type. The constructor looks
 * up the renderer in the global WidgetRenderers registry and hands it a WidgetAccess view of this
 * element. Nearly every input, lifecycle and render call is then forwarded unchanged to that
 * instance. Mouse clicks still enter through the inherited DefaultElementBehavior.mouseClicked, so
 * the widget's own click handling runs only after that method's checks.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.gui.WidgetAction;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.CustomElement;

final class CustomWidgetBehavior extends DefaultElementBehavior implements WidgetRenderer, BehaviorCapabilities {
    private final WidgetInstance widget;

    CustomWidgetBehavior(CustomElement element, ElementAccess access) {
        super(access);
        // The WidgetAccess methods query access on every call instead of copying values, so
        // bounds, value and maximum follow later layout and state changes.
        widget = WidgetRenderers.GLOBAL.require(element.type()).create(new WidgetAccess() {
            @Override
            public CustomElement element() {
                return element;
            }

            @Override
            public Rect bounds() {
                return access.bounds();
            }

            @Override
            public Object value() {
                return access.value();
            }

            @Override
            public Object maximum() {
                return access.maximum();
            }

            @Override
            public boolean pending() {
                return access.pending(element);
            }

            @Override
            public <T> boolean submit(WidgetAction<T> action, T value) {
                return access.submit(action, value);
            }
        });
    }

    /**
     * Reached from the inherited mouseClicked only for buttons 0 and 1, and only when the element
     * is not interactive, because an interactive element sends CLICK and consumes the click before
     * this runs. If the widget returns PASS, the inherited recipe and click fallbacks still apply.
     */
    @Override
    protected Click click(double x, double y, int button) {
        return widget.mouseClicked(x, y, button);
    }

    @Override
    public Object stateIdentity() {
        return widget.stateIdentity();
    }

    @Override
    public void mouseMoved(double x, double y) {
        widget.mouseMoved(x, y);
    }

    @Override
    public void hoverChanged(boolean hovered) {
        widget.hoverChanged(hovered);
    }

    @Override
    public boolean focusable() {
        return widget.focusable();
    }

    @Override
    public void setFocused(boolean focused) {
        widget.setFocused(focused);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return widget.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        return widget.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        return widget.mouseScrolled(x, y, dx, dy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        return widget.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean keyReleased(int key, int scan, int modifiers) {
        return widget.keyReleased(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        return widget.charTyped(character, modifiers);
    }

    @Override
    public void initialized() {
        widget.initialized();
    }

    @Override
    public boolean shortcut(int key, int scan, int modifiers) {
        return widget.shortcut(key, scan, modifiers);
    }

    @Override
    public List<Component> tooltip(int x, int y) {
        return widget.tooltip(x, y);
    }

    /**
     * Capability lookup runs against the widget instance rather than this adapter, so capabilities
     * the widget offers are exposed through this behavior.
     */
    @Override
    public <T> Optional<T> capability(Class<T> type) {
        return BehaviorCapabilities.find(widget, type);
    }

    @Override
    public void tick() {
        widget.tick();
    }

    @Override
    public void resized() {
        widget.resized();
    }

    @Override
    public void visibilityChanged(boolean visible) {
        widget.visibilityChanged(visible);
    }

    @Override
    public void cancelInteraction() {
        widget.cancelInteraction();
    }

    @Override
    public void actionResult(boolean accepted) {
        widget.actionResult(accepted);
    }

    @Override
    public void removed() {
        widget.removed();
    }

    /**
     * Rendering is fully delegated; this adapter draws nothing itself.
     */
    @Override
    public void render(WidgetRenderer.Context context) {
        widget.render(context);
    }
}
