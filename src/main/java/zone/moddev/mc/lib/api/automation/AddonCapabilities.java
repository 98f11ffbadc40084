/*
 * Declares two item capabilities, each under a fixed resource location, through which items expose
 * an inventory addon or an inventory filter.
 */
package zone.moddev.mc.lib.api.automation;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class AddonCapabilities {
    /**
     * createVoid makes lookups take no context object, which is why the context type is Void.
     */
    public static final ItemCapability<InventoryAddon, Void> ADDON = ItemCapability.createVoid(
            ResourceLocation.parse("mmdlib:inventory_addon"),
            InventoryAddon.class
    );

    public static final ItemCapability<InventoryFilter, Void> FILTER = ItemCapability.createVoid(
            ResourceLocation.parse("mmdlib:inventory_filter"),
            InventoryFilter.class
    );

    private AddonCapabilities() {
    }
}
