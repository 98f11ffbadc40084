// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidActionResult: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.item.ItemStack;

/** Outcome of a container fluid operation: success and the resulting container. */
public class FluidActionResult {
    public static final FluidActionResult FAILURE = new FluidActionResult(false, ItemStack.EMPTY);

    public final boolean success;
    public final ItemStack result;

    public FluidActionResult(ItemStack result) {
        this(true, result);
    }

    public FluidActionResult(boolean success, ItemStack result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public ItemStack getResult() {
        return result;
    }
}
