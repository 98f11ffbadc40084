/*
 * Immutable binding of one physical slot in a modifiable item handler to a legacy index and an
 * unmodifiable copy of its addresses, checked on construction.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.List;
import java.util.Objects;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

import zone.moddev.mc.lib.api.capabilities.ItemInventories;

public record InventoryBinding(IItemHandlerModifiable storage, int slot,
                               int legacyIndex, List<ItemInventories.Address> addresses) {
    public InventoryBinding {
        Objects.requireNonNull(storage);
        addresses = List.copyOf(addresses);
        // The slot must lie in 0 to getSlots() - 1, and -1 is the only negative legacy index
        // accepted.
        if (slot < 0 || slot >= storage.getSlots())
            throw new IllegalArgumentException("Physical slot outside storage of size " + storage.getSlots());
        if (legacyIndex < -1 || legacyIndex >= Short.MAX_VALUE)
            throw new IllegalArgumentException("Legacy slot index outside -1..32766");
    }
}
