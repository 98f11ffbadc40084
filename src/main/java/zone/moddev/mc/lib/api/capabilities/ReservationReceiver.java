package zone.moddev.mc.lib.api.capabilities;

import zone.moddev.mc.lib.machine.inventory.SlotPlan;

/**
 * The plan-stamping hook: plans are stamped onto a storage by slot, and {@link SlotPlan#NONE}
 * releases them.
 */
public interface ReservationReceiver {

    /** Overwrite the slot's plan. */
    void setPlan(int slot, SlotPlan plan);
}
