/*
 * Client-side interaction hooks for one element, where every method is a no-op, returns false, or
 * returns PASS by default, so an implementation overrides only what it needs. Mouse and key
 * handlers return whether they consumed the event, except mouseClicked, which answers with one of
 * three Click outcomes. The remaining hooks cover lifecycle events, focus, hover, overlays and
 * tooltips.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.TooltipContext;

public interface ElementBehavior {
    /** An additional screen-space hit area. */
    default Optional<Rect> additionalHitBounds() { return Optional.empty(); }
    /** A drawn overlay above this element. */
    default Optional<Rect> overlayBounds() { return Optional.empty(); }

    /**
     * Does nothing by default, matching the empty overlay bounds.
     */
    default void dismissOverlay() { }

    /**
     * Possible answers from mouseClicked; the default handler answers PASS.
     */
    enum Click { PASS, CONSUME, CAPTURE }

    /**
     * Elements are not focusable by default, and setFocused ignores the call.
     */
    default boolean focusable() { return false; }
    default void setFocused(boolean focused) { }

    default Click mouseClicked(double mouseX, double mouseY, int button) { return Click.PASS; }
    default boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }
    default boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }
    default boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        return false;
    }
    default boolean keyPressed(int key, int scanCode, int modifiers) { return false; }
    default boolean keyReleased(int key, int scanCode, int modifiers) { return false; }
    default boolean charTyped(char character, int modifiers) { return false; }
    default void tick() { }
    default void resized() { }
    default void visibilityChanged(boolean visible) { }
    default void cancelInteraction() { }
    default void actionResult(boolean applied) { }
    default void removed() { }

    default void initialized() { }

    /** An identity of the element's state; the default is this behaviour itself. */
    default Object stateIdentity() { return this; }

    default void mouseMoved(double x, double y) { }

    /** Called when the pointer enters or leaves the element. */
    default void hoverChanged(boolean hovered) { }

    /** A keyboard action bound to the element. Returning true consumes the key. */
    default boolean shortcut(int key, int scanCode, int modifiers) { return false; }
    default List<Component> tooltip(int mouseX, int mouseY) { return List.of(); }
    /**
     * By default adds the lines from tooltip at the context's mouse position, so overriding
     * tooltip alone is enough; overriding this method bypasses tooltip.
     */
    default void appendTooltip(TooltipContext context, List<Component> lines) {
        lines.addAll(tooltip(context.mouseX(), context.mouseY()));
    }
    /**
     * Adds nothing by default.
     */
    default void appendChildTooltip(TooltipContext context, List<Component> lines) { }
}
