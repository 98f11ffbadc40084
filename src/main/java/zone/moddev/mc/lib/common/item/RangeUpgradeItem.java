package zone.moddev.mc.lib.common.item;

import net.minecraft.world.item.Item;

/** Widens a machine's working area; each socket holding one counts once (see RangeUpgrades). */
public class RangeUpgradeItem extends Item {
    public RangeUpgradeItem() {
        super(new Item.Properties());
    }
}
