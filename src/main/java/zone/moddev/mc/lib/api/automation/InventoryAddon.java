/*
 * Lets an add-on item accept a filter only if it has the filter capability and matches the
 * add-on's resource type.
 */
package zone.moddev.mc.lib.api.automation;

import net.minecraft.world.item.ItemStack;

/** Inventory add-on item that may accept a filter. */
public interface InventoryAddon {
    AddonSpec specification(ItemStack addon);

    default boolean acceptsFilter(ItemStack addon, ItemStack filter) {
        AddonSpec spec = specification(addon);
        InventoryFilter capability = filter.getCapability(AddonCapabilities.FILTER);
        // Requires the spec to allow filters; resource types are compared by identity.
        return spec.filters() && capability != null && capability.resource(filter) == spec.resource();
    }
}
