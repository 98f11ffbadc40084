// Stand-in for NeoForge's net.neoforged.neoforge.items.ItemHandlerHelper: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    /** Inserts into slots already holding the same item first, then into empty slots; returns the rest. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.isEmpty()) return stack;
        for (int i = 0; i < inventory.getSlots() && !stack.isEmpty(); i++)
            if (ItemStack.isSameItemSameComponents(inventory.getStackInSlot(i), stack))
                stack = inventory.insertItem(i, stack, simulate);
        for (int i = 0; i < inventory.getSlots() && !stack.isEmpty(); i++)
            if (inventory.getStackInSlot(i).isEmpty())
                stack = inventory.insertItem(i, stack, simulate);
        return stack;
    }
}
