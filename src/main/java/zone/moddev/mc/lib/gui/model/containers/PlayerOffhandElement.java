/*
 * Holds the single offhand slot, backing index 40, and places it at (166, 76) inside the inventory
 * rectangle: beside the hotbar row and in the same spot as `PlayerInventoryElement.slot` for index
 * 40.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.List;
import java.util.function.IntFunction;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.elements.PlayerSlotElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;

/// Offhand player slot.
public class PlayerOffhandElement extends PlayerSlotsElement {
    public PlayerOffhandElement(final Common common) { this(common, PlayerSlotElement::player); }
    public PlayerOffhandElement(final Common common, final IntFunction<? extends SlotElement> factory) {
        super(common, List.of(40), factory);
    }
    @Override public Rect defaultBounds(final Rect inventory) { return new Rect(inventory.x() + 166, inventory.y() + 76, 18, 18); }
    @Override public String part() { return "offhand"; }
    @Override public int[] measure(final TextMeasure text) { return new int[] { 18, 18 }; }
    /**
     * Since the section holds a single 18×18 slot, that slot fills it at the origin, whatever the
     * index.
     */
    @Override protected Rect position(final int index) { return new Rect(0, 0, 18, 18); }
}
