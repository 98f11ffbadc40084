/*
 * Client-side item handler for a menu that keeps the planned slots of its base class but takes
 * item validity and slot limits from a second rules handler. A slot is usable only if both this
 * handler's size and the rules handler's size cover it.
 */
package zone.moddev.mc.lib.gui.runtime;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

import zone.moddev.mc.lib.api.capabilities.PlannedItemHandler;
import zone.moddev.mc.lib.api.capabilities.ReservationReceiver;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;

public final class ClientMenuItems extends PlannedItemHandler implements ReservationReceiver {
    private final IItemHandler rules;

    public ClientMenuItems(int size, IItemHandler rules) {
        super(size);
        this.rules = rules;
    }

    @Override
    public void setPlan(int slot, SlotPlan plan) {
        // Plans for negative slots, or for slots beyond either handler's size, are silently
        // ignored.
        if (inRange(slot)) super.setPlan(slot, plan);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Because of short-circuiting, the rules handler is queried only for slots below its own
        // size, and the base check runs last.
        return slot < this.rules.getSlots()
                && this.rules.isItemValid(slot, stack)
                && super.isItemValid(slot, stack);
    }

    private boolean inRange(int slot) {
        return slot >= 0 && slot < Math.min(getSlots(), this.rules.getSlots());
    }

    @Override
    public int getSlotLimit(int slot) {
        // Slots beyond the rules handler's size report a limit of 0, so nothing can be placed in
        // them.
        return slot < this.rules.getSlots() ? this.rules.getSlotLimit(slot) : 0;
    }
}
