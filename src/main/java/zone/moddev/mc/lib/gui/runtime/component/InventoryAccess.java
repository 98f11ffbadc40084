/*
 * A component contract for the player inventory: it maps an inventory slot index or an
 * ItemInventories address to a menu slot int. It also answers a boolean for a SlotElement, player
 * and carried stack, and supplies an ItemStack for a SlotElement.
 */
package zone.moddev.mc.lib.gui.runtime.component;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;

/**
 * Player-inventory slots and shared-slot previews registered by framework components.
 */
public interface InventoryAccess extends MenuComponent {
    int menuSlot(int inventorySlot);

    int menuSlot(ItemInventories.Address address);

    boolean ghost(SlotElement slot, Player player, ItemStack carried);

    ItemStack hint(SlotElement slot);
}
