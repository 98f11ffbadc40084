/*
 * Read-only services handed to element renderers: font, viewport, text conversion, per-element
 * values, bounds, visibility, capabilities, and slot and tank data. Most have empty or neutral
 * defaults that an implementation overrides. groupColour and groupLabel layer capability lookups
 * over these defaults, and highlight draws through a capability inside the viewport scissor.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.sync.ElementStateView;
import zone.moddev.mc.lib.machine.inventory.TankPlan;

/**
 * Read boundary for element renderers. Element-specific data must be modelled as render values
 * and/or optional capabilities; renderers never see the owning menu or Screen implementation.
 */
public interface ElementRenderAccess {
    Font font();

    /** Absolute scissor region for screen-space overlays and children. */
    Rect viewport();

    /** Converts model text through the shared screen text source. */
    default Component text(Text text) {
        return ScreenText.component(text);
    }

    /** Structural lookups within the screen model; empty by default. */
    default Optional<Element> find(String id) { return Optional.empty(); }
    default Optional<Element> parent(Element element) { return Optional.empty(); }

    default Object value(Element element, boolean maximum) { return null; }
    default List<Component> serverTooltip(Element element) { return List.of(); }
    /**
     * There is no fallback here. An implementation whose visible() can return true must also
     * provide bounds, because highlight() calls this.
     */
    default Rect bounds(Element element) { throw new IllegalArgumentException("No bounds for element"); }
    default boolean visible(Element element) { return false; }
    default ElementStateView state() { return ElementStateView.DEFAULTS; }
    default <T> Optional<T> capability(Element element, Class<T> type) { return Optional.empty(); }

    default Optional<Integer> associatedGroupColour(Element element) { return Optional.empty(); }

    default Optional<Integer> groupColour(Element element) {
        // Walks from the element up through parent(), and the nearest element with a colour wins.
        // With the default parent(), only the element itself is checked.
        for (Element current = element; current != null; current = parent(current).orElse(null)) {
            var directOrLegacy = capability(current, GroupColourProvider.class)
                    .map(GroupColourProvider::groupColour);
            // On the same element, a GroupColourProvider capability takes precedence over
            // associatedGroupColour.
            if (directOrLegacy.isEmpty()) directOrLegacy = associatedGroupColour(current);
            if (directOrLegacy.isPresent()) return directOrLegacy;
        }
        return Optional.empty();
    }

    default Optional<Text> groupLabel(Element element) {
        // Falls back to the element's own tooltip when no GroupLabelProvider capability is
        // present.
        return capability(element, GroupLabelProvider.class)
                .map(GroupLabelProvider::groupLabel)
                .orElseGet(() -> element.common().tooltip());
    }

    /** Runtime-owned shared highlight primitive; callers provide semantic role/state. */
    default void highlight(
            GuiGraphics graphics,
            Element element,
            ElementHighlight request
    ) {
        // The default visible() returns false, so without an override nothing is highlighted.
        if (!visible(element)) return;
        Rect clip = viewport();
        graphics.pose().pushPose();
        graphics.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
        try {
            // Elements without a HighlightPresentation capability use the outline presentation.
            capability(element, HighlightPresentation.class)
                    .orElse(HighlightPresentation.OUTLINE)
                    .highlight(graphics, bounds(element), request);
        } finally {
            // Runs even if drawing throws, restoring colour, scissor and pose for later draws.
            graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            graphics.disableScissor();
            graphics.pose().popPose();
        }
    }

    default ItemStack contents(SlotElement element) { return ItemStack.EMPTY; }
    default ItemStack hint(SlotElement element) { return ItemStack.EMPTY; }
    default TankPlan tankPlan(int tank) { return TankPlan.NONE; }
    default <T> Optional<T> drawerPresentation(Element element, Class<T> type) {
        return Optional.empty();
    }
}
