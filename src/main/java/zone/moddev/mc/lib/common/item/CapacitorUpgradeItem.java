package zone.moddev.mc.lib.common.item;

import net.minecraft.world.item.Item;

/** Raises the energy capacity and rates of the machine whose capacitor socket holds it; each one counts. */
public class CapacitorUpgradeItem extends Item {
    public CapacitorUpgradeItem() {
        super(new Item.Properties());
    }
}
