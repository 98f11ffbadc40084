package zone.moddev.mc.lib.api.capabilities;

import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.machine.inventory.SlotPlan;

/**
 * What pricing and insertion need to know about per-slot plans, so the calling code stays ignorant
 * of whether a slot is planned or plain.
 */
public interface ReservedSlots {

    /** The slot's plan with processing-held amounts folded in. */
    SlotPlan plan(int slot);

    /** Whether the slot currently carries a plan. */
    boolean hasPlan(int slot);

    /**
     * Exactly the amount a later take from the slot can consume under its plan.
     */
    int freeToTake(int slot);

    /**
     * Count the slot's insertions may raise the held stack to: the hard slot limit for a plain slot,
     * the room the plan leaves for a planned one.
     */
    int maxHeld(int slot, ItemStack stack);
}
