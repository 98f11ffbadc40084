/*
 * Adapts a custom filter control to the behavior and presentation interfaces by passing every
 * input, focus, tooltip and render call to a FilterWidgets instance. The instance reads a copy of
 * the element's CompoundTag value, checks whether an edit is pending, and sends edits for entry 0
 * through FilterEdits. When no instance exists, the behavior is not focusable, ignores all input
 * and draws a "?" placeholder.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;

import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.api.automation.FilterControl;

final class FilterCustomBehavior implements ElementBehavior, FilterControlPresentation {
    private final FilterWidgets.Instance instance;
    private final ElementAccess access;

    FilterCustomBehavior(FilterControl.Custom element, ElementAccess access) {
        this.access = access;
        // The configuration is copied on each read, so widget edits never change the tag held by
        // access.
        instance = FilterWidgets.create(element, access::bounds,
            () -> FilterDrawing.configuration(access.value()).copy(), () -> access.pending(element),
            value -> FilterEdits.submit(access, element, 0, value));
    }

    @Override public boolean focusable() { return instance != null; }
    @Override public void setFocused(boolean focused) { if (instance != null) instance.focus(focused); }
    /**
     * The click is captured only when the widget handles it; otherwise it passes to other
     * elements.
     */
    @Override public Click mouseClicked(double x, double y, int button) {
        return instance != null && instance.click(x, y, button) ? Click.CAPTURE : Click.PASS; }
    @Override public boolean keyPressed(int key, int scan, int modifiers) { return instance != null && instance.key(key, scan, modifiers); }
    @Override public boolean charTyped(char c, int modifiers) { return instance != null && instance.character(c, modifiers); }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { return instance != null && instance.drag(x, y, button, dx, dy); }
    @Override public boolean mouseReleased(double x, double y, int button) { return instance != null && instance.release(x, y, button); }
    /**
     * Only the vertical scroll amount is passed to the widget.
     */
    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) { return instance != null && instance.scroll(x, y, dy); }
    @Override public void cancelInteraction() { if (instance != null) instance.cancel(); }
    @Override public void removed() { if (instance != null) instance.removed(); }
    /**
     * A null widget tooltip becomes an empty list.
     */
    @Override public List<Component> tooltip(int x, int y) {
        var tip = instance == null ? null : instance.tooltip(); return tip == null ? List.of() : List.of(tip); }

    @Override public void render(ElementRenderers.Context c) {
        if (instance == null) c.graphics().drawString(c.access().font(), "?", c.bounds().x() + 2, c.bounds().y() + 2, 0xFFFFFF);
        else instance.render(c.graphics(), c.bounds(), FilterDrawing.configuration(access.value()).copy(), c.mouseX(), c.mouseY());
    }
}
