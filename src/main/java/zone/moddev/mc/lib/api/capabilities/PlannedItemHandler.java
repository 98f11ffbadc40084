package zone.moddev.mc.lib.api.capabilities;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import zone.moddev.mc.lib.machine.inventory.ReservationPlans;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;

/**
 * An {@link ItemStackHandler} with per-slot plans. Insertion into a planned slot answers to that
 * slot's plan, and extraction is limited to what the plan leaves free. A slot without a plan is
 * unrestricted.
 */
public class PlannedItemHandler extends ItemStackHandler implements ReservedSlots {

    /** The plan of each slot. */
    private final ReservationPlans<SlotPlan> plans;
    /** Set while {@link #extractForProcessing} runs, so extraction reads the raw plan. */
    private boolean processingExtraction;

    /**
     * The base constructor does not see the plans; they are created after super returns.
     */
    public PlannedItemHandler(int size) {
        super(size);
        // The legality check reads the slot's stack and limit when a plan is applied, not at
        // construction.
        this.plans = new ReservationPlans<>(
                size, SlotPlan.NONE, SlotPlan::plus, SlotPlan::minus,
                (slot, plan) -> plan.legal(getStackInSlot(slot), getSlotLimit(slot))
        );
    }

    public final ReservationPlans<SlotPlan> reservationPlans() {
        return plans;
    }

    /** A slot's plan with processing-held amounts folded in. */
    @Override
    public SlotPlan plan(int slot) {
        SlotPlan held = plans.get(slot);
        // Processing's hold can't go below zero or above what the raw plan leaves free. Example:
        // pendingTake 5, free 3, raw plan take 2 gives a folded take of 5.
        int own = Math.clamp(pendingTake(slot), 0, held.free(getStackInSlot(slot)));
        return own == 0 ? held : new SlotPlan(held.take() + own, held.add());
    }

    /** How much of the slot's stack processing currently holds; none by default. */
    protected int pendingTake(int slot) {
        return 0;
    }

    /** Take processing-owned stock, limited by the raw plan only. */
    public final ItemStack extractForProcessing(int slot, int amount, boolean simulate) {
        // Checked before the flag is set, so a bad index throws without touching it.
        validateSlotIndex(slot);
        // The previous value is restored in finally, so nested calls and exceptions leave the flag
        // as it was.
        boolean was = processingExtraction;
        processingExtraction = true;
        try {
            return extractItem(slot, amount, simulate);
        } finally {
            processingExtraction = was;
        }
    }

    public void setPlan(int slot, SlotPlan plan) {
        plans.set(slot, plan);
    }

    public boolean reserve(int slot, SlotPlan delta) {
        return plans.reserve(slot, delta);
    }

    public void release(int slot, SlotPlan delta) {
        plans.release(slot, delta);
    }

    /** Whether the slot exists and carries a plan. */
    @Override
    public boolean hasPlan(int slot) {
        // Out-of-range slots report false instead of throwing.
        return slot >= 0 && slot < getSlots() && !plan(slot).isNone();
    }

    /** Held amount the plan permits to leave through extraction. */
    @Override
    public int freeToTake(int slot) {
        return plan(slot).free(getStackInSlot(slot));
    }

    /**
     * Count this slot's insertions may raise the held stack to: the slot and stack limit without a
     * plan, otherwise the held count plus the room the plan leaves.
     */
    @Override
    public int maxHeld(int slot, ItemStack stack) {
        // Insertion room uses the raw plan; processing holds only limit extraction.
        SlotPlan plan = plans.get(slot);
        if (plan.isNone()) {
            return Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        }
        ItemStack inStack = getStackInSlot(slot);
        return inStack.getCount() + plan.room(inStack, stack, getSlotLimit(slot));
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        SlotPlan plan = plans.get(slot);
        return plan.isNone() || plan.accepts(getStackInSlot(slot), stack);
    }

    /**
     * Extraction is capped at what the plan leaves free: the folded plan for ordinary callers, the
     * raw plan for processing.
     */
    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // The flag is read, then cleared while the base extraction runs, so any re-entrant
        // extractItem gets ordinary rules.
        validateSlotIndex(slot);
        boolean wasProcessing = processingExtraction;
        processingExtraction = false;
        try {
            // A non-positive allowance clamps the request to nothing.
            int allowed = wasProcessing ? plans.get(slot).free(getStackInSlot(slot)) : freeToTake(slot);
            return super.extractItem(slot, Math.min(amount, allowed), simulate);
        } finally {
            processingExtraction = wasProcessing;
        }
    }

    @Override
    protected int getStackLimit(int slot, ItemStack stack) {
        // The base insertion caps each insert at this count, which makes plans limit insertion.
        return maxHeld(slot, stack);
    }

    /**
     * Keeps the slot count fixed once the plans exist, since they are sized at construction.
     */
    @Override
    public void setSize(int size) {
        // plans is null only during super construction; after that the requested size is ignored,
        // so slots and plans always match in count.
        super.setSize(plans == null ? size : getSlots());
    }
}
