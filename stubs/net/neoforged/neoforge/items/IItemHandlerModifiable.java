// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandlerModifiable: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}
