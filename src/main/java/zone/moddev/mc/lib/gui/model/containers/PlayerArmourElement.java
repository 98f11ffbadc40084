/*
 * Lays out four player inventory slots, indexes 39 down to 36, as one 18-wide and 72-tall column,
 * passing them with a slot factory to PlayerSlotsElement.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.List;
import java.util.function.IntFunction;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.elements.PlayerSlotElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;

/// Vertical player equipment column bound to helmet, chest, legs, and boots.
public class PlayerArmourElement extends PlayerSlotsElement {
    public PlayerArmourElement(final Common common) {
        this(common, PlayerSlotElement::player);
    }

    public PlayerArmourElement(final Common common, final IntFunction<? extends SlotElement> factory) {
        // Without a factory, each index is turned into an element by PlayerSlotElement::player.
        super(common, List.of(39, 38, 37, 36), factory);
    }

    @Override
    public Rect defaultBounds(final Rect content) {
        // The default column sits 166 to the right of the content origin and at its top edge.
        return new Rect(content.x() + 166, content.y(), 18, 72);
    }

    @Override
    public String part() {
        return "armour";
    }

    @Override
    public int[] measure(final TextMeasure ignored) {
        return new int[]{18, 72};
    }

    @Override
    protected Rect position(final int index) {
        // Higher indexes sit higher: 39 gives y 0 and 36 gives y 54, with each cell 18 square.
        return new Rect(0, (39 - index) * 18, 18, 18);
    }
}
