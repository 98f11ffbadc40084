// Stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.IFluidHandlerItem: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

/** Fluid handler of an item; the container reflects the fluid operations done so far. */
public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
