/*
 * An UPGRADE-kind item slot that returns an empty hint stack and reports the AUXILIARY menu role
 * for every host and inventory name.
 */
package zone.moddev.mc.lib.gui.model.elements;

import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.SlotKind;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.runtime.slot.MenuSlots;

public class AutomationSlotElement extends ItemSlotElement {
    public AutomationSlotElement(Common common, int index, SlotElement.Appearance appearance) {
        super(common, index, SlotKind.UPGRADE, appearance);
    }

    @Override
    public ItemStack hint(ScreenHost host, String inventory) {
        return ItemStack.EMPTY;
    }

    @Override
    public MenuSlots.Role role() {
        return MenuSlots.Role.AUXILIARY;
    }
}
