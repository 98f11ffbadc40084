package zone.moddev.mc.lib.api.capabilities;

import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import zone.moddev.mc.lib.machine.inventory.SlotPlan;

/**
 * An item storage: the public item handler plus the slot-level control a machine needs to run it —
 * planning, local slots, whole-store control, and handler views.
 */
public interface ItemStore extends IItemHandlerModifiable, ReservedSlots {

    /** The storage that owns the global slot. */
    ItemStorage storage(int slot);

    /** The slot's index within its owning storage. */
    int localSlot(int slot);

    /** The slot's raw plan in its owning storage, without processing-held amounts folded in. */
    default SlotPlan processingPlan(int slot) {
        // Raw plan: unlike plan(slot), amounts held for processing are not added to take.
        return storage(slot).reservationPlans().get(localSlot(slot));
    }

    /** How much the processing plan still allows to be taken from the held stack. */
    default int freeForProcessing(int slot) {
        // Measured against the raw plan, so stock held for processing still counts as free here.
        return processingPlan(slot).free(getStackInSlot(slot));
    }

    /** Processing-owned extraction: limited by the raw plan instead of the folded {@linkplain #plan plan}. */
    default ItemStack extractForProcessing(int slot, int amount, boolean simulate) {
        // The global slot is translated to the owning storage's local index before delegating.
        return storage(slot).extractForProcessing(localSlot(slot), amount, simulate);
    }

    Role role(int slot);

    /** A copy gating insertion into {@code slots} by {@code allow}. */
    ItemStore restrict(Predicate<ItemStack> allow, int... slots);

    /** Absorb {@code stack} into the slot unconditionally, ignoring roles, restrictions and plans. */
    ItemStack insertResult(int slot, ItemStack stack, boolean simulate);

    /** Seed the slot with {@code stack} directly, bypassing slot validators and plans. */
    void restoreStack(int slot, ItemStack stack);

    /** The counter that bumps on every content change. */
    long revision();

    /** Bump the revision and notify the host that the contents changed. */
    void markChanged();

    void clear();

    /** Persist the slot contents as one tag. */
    CompoundTag serializeNBT(HolderLookup.Provider registries);

    /**
     * Restore {@link #serializeNBT(HolderLookup.Provider)} output, mapping each saved slot through
     * {@code remap} first.
     */
    void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag, IntUnaryOperator remap);

    /** Hand the stored contents to {@code drop} (world drops on destroy). */
    void dropAll(Level level, BlockPos pos, Consumer<CompoundTag> drop);

    /** A handler enforcing the storage's policies, with IO modes resolved per slot through {@code mode}. */
    IItemHandler view(IntFunction<IoMode> mode);
}
