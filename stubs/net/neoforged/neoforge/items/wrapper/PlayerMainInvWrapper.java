// Stand-in for NeoForge's net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;

/** The 36 main slots (hotbar and storage) of a player inventory. */
public class PlayerMainInvWrapper extends InvWrapper {
    private final Inventory inventoryPlayer;

    public PlayerMainInvWrapper(Inventory inv) {
        super(inv);
        this.inventoryPlayer = inv;
    }

    @Override
    public int getSlots() {
        return inventoryPlayer.items.size();
    }
}
