package zone.moddev.mc.lib.common.item;

import net.minecraft.world.item.Item;

/** Speeds up the machine whose gearbox socket holds it; each one counts. */
public class GearboxUpgradeItem extends Item {
    public GearboxUpgradeItem() {
        super(new Item.Properties());
    }
}
