/*
 * Describes what a machine exposes to its screen; only screenItems must be implemented and every
 * other method has a default. Item access runs from screenItems through screenInventories and
 * screenInventory to screenInventoryBinding, which maps a widget slot to its backing storage and
 * addresses, while combined slot indexes become addresses through screenItemAddress. Fluids,
 * energy, redstone, automation and features default to null and stats to empty, and
 * screenResourceCounts sums items, fluids and energy for element validation.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import zone.moddev.mc.lib.api.automation.AutomationInventory;
import zone.moddev.mc.lib.api.automation.ResourceGroup;
import zone.moddev.mc.lib.api.automation.ResourceType;
import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.api.capabilities.FluidStorage;
import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.api.capabilities.ItemStore;
import zone.moddev.mc.lib.api.capabilities.SideConfig;
import zone.moddev.mc.lib.api.redstone.RedstoneControl;
import zone.moddev.mc.lib.api.stats.StatsProvider;
import zone.moddev.mc.lib.api.stats.StatsTimescale;
import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.drawer.DrawerSettings;
import zone.moddev.mc.lib.gui.model.containers.AutomationInventoryElement;
import zone.moddev.mc.lib.machine.feature.FeatureHost;

/** Optional contract beyond the minimal item handler requirement. */
public interface ScreenHost {
    default DrawerSettings screenDrawerSettings(String featureId, DrawerDefinition drawer) {
        return DrawerSettings.DEFAULT;
    }

    default boolean screenStatsDrawer() {
        return true;
    }

    /**
     * By default only a block entity whose own position equals the anchor matches.
     */
    default boolean screenInteractionAnchor(BlockPos anchor) {
        return this instanceof BlockEntity machine && machine.getBlockPos().equals(anchor);
    }

    default String screenInteractionIdentity(BlockPos anchor) {
        return "";
    }

    IItemHandlerModifiable screenItems();

    default Map<String, ? extends IItemHandlerModifiable> screenInventories() {
        // A grouped item handler exposes its named inventories; otherwise the lone handler appears
        // under the name "items".
        return screenItems() instanceof ItemInventories grouped
                ? grouped.inventories() : Map.of("items", screenItems());
    }

    default IItemHandlerModifiable screenInventory(String name) {
        // "items" falls back to screenItems even when the map lacks it; any other unknown name
        // throws.
        IItemHandlerModifiable storage = screenInventories().get(name);
        if (storage == null && name.equals("items")) {
            return screenItems();
        }
        if (storage == null) {
            throw new IllegalArgumentException("Unknown screen inventory: " + name);
        }
        return storage;
    }

    /** Number of legacy container slots; every item slot by default. */
    default int screenLegacySlotCount() {
        return screenItems().getSlots();
    }

    default List<ItemInventories.Address> screenSlotAddresses(String inventory, int slot, boolean standalone) {
        // A standalone slot on grouped inventories yields no address of its own, leaving only the
        // combined address that screenInventoryBinding adds.
        return standalone && screenItems() instanceof ItemInventories
                ? List.of() : List.of(new ItemInventories.Address(inventory, slot));
    }

    /** Resolves a widget slot to its backing storage, local index and every address it is known by. */
    default InventoryBinding screenInventoryBinding(String inventory, int slot, boolean standalone) {
        // Standalone slots index screenItems directly, others the named inventory; the bounds
        // check uses whichever storage was chosen.
        IItemHandlerModifiable storage = standalone ? screenItems() : screenInventory(inventory);
        if (slot < 0 || slot >= storage.getSlots()) {
            throw new IllegalArgumentException("slot index " + slot + " in inventory "
                    + inventory + " outside storage of size " + storage.getSlots());
        }
        // A standalone slot is already a combined index; otherwise a grouped handler maps it, and
        // -1 means the items are not grouped, so no combined address is added.
        int combined = standalone ? slot : (screenItems() instanceof ItemInventories grouped
                ? grouped.index(inventory, slot) : -1);
        // LinkedHashSet drops a duplicate combined address while keeping the slot's own addresses
        // first.
        LinkedHashSet<ItemInventories.Address> addresses =
                new LinkedHashSet<>(screenSlotAddresses(inventory, slot, standalone));
        if (combined >= 0) {
            addresses.add(screenItemAddress(combined));
        }
        int localSlot = slot;
        // An ItemStore is resolved to the inner storage and local index holding the slot; the
        // bounds check above ran against the outer store.
        if (storage instanceof ItemStore store) {
            localSlot = store.localSlot(slot);
            storage = store.storage(slot);
        }
        return new InventoryBinding(storage, localSlot, combined, List.copyOf(addresses));
    }

    /** Display hint for a slot; empty by default. */
    default ItemStack screenSlotHint(String inventory, int slot) {
        return ItemStack.EMPTY;
    }

    default boolean setScreenGhost(Player player, String inventory, int slot, ItemStack filter) {
        // The named forms reach the index-only ghost methods only for the "items" inventory.
        return inventory.equals("items") && setScreenGhost(player, slot, filter);
    }

    default ItemStack screenGhost(String inventory, int slot) {
        return inventory.equals("items") ? screenGhost(slot) : ItemStack.EMPTY;
    }

    default FluidStorage screenFluids() {
        return null;
    }

    default Optional<Component> screenTankName(int tank) {
        // The name comes from the first fluid group whose members include the tank; with no
        // automation, or no such group, the result is empty.
        AutomationInventory automation = screenAutomation();
        return automation == null ? Optional.empty()
                : automation.groups().stream()
                .filter(group -> group.type() == ResourceType.FLUIDS
                        && group.members().contains(tank))
                .map(group -> group.name()).findFirst();
    }

    default EnergyBuffer screenEnergy() {
        return null;
    }

    default Map<String, Integer> screenResourceCounts() {
        // Energy counts as 1 when a buffer exists and 0 otherwise.
        return Map.of("items", screenItems().getSlots(),
                "fluids", screenFluids() == null ? 0 : screenFluids().getTanks(),
                "energy", screenEnergy() == null ? 0 : 1);
    }

    default String screenDefinitionFingerprint() {
        return "";
    }

    default FeatureHost screenFeatures() {
        return null;
    }

    default List<? extends StatsProvider> screenStats() {
        return List.of();
    }

    default List<StatsTimescale> screenStatsTimescales() {
        return StatsTimescale.DEFAULTS;
    }

    default RedstoneControl screenRedstone() {
        return null;
    }

    default AutomationInventory screenAutomation() {
        return null;
    }

    /** Creates the inventory element for one runtime resource group. */
    default AutomationInventoryElement screenAutomationInventory(ResourceGroup<?> group) {
        return new AutomationInventoryElement(group.id());
    }

    /** Whether automation addon modules are rendered. */
    default boolean screenAutomationAddons() {
        return true;
    }

    /** By default every item slot is a destination. */
    default int[] screenDestinations(ItemStack stack) {
        return IntStream.range(0, screenItems().getSlots()).toArray();
    }

    default int[] screenRecipeSlots(ResourceLocation category) {
        return new int[0];
    }

    default List<ItemInventories.Address> screenItemDestinations(ItemStack stack) {
        // When the item handler has slots, the chosen destinations are mapped to addresses;
        // otherwise every slot of every named inventory is listed in map order.
        if (screenItems().getSlots() > 0) {
            return Arrays.stream(screenDestinations(stack)).mapToObj(this::screenItemAddress).toList();
        }
        List<ItemInventories.Address> result = new ArrayList<>();
        screenInventories().forEach((inventory, storage) -> {
            for (int slot = 0; slot < storage.getSlots(); slot++) {
                result.add(new ItemInventories.Address(inventory, slot));
            }
        });
        return List.copyOf(result);
    }

    /** Maps a combined slot index to its inventory address, falling back to the items inventory. */
    default ItemInventories.Address screenItemAddress(int legacy) {
        // Indexes out of the grouped range, or any index when items are not grouped, become an
        // "items" address with the same index, even a negative one.
        return screenItems() instanceof ItemInventories grouped
                && legacy >= 0 && legacy < grouped.getSlots()
                ? grouped.address(legacy) : new ItemInventories.Address("items", legacy);
    }

    default List<ItemInventories.Address> screenRecipeItems(ResourceLocation category) {
        return Arrays.stream(screenRecipeSlots(category)).mapToObj(this::screenItemAddress).toList();
    }

    default Map<String, SideConfig> screenSides() {
        return Map.of();
    }

    default boolean setScreenGhost(Player player, int slot, ItemStack filter) {
        return false;
    }

    default ItemStack screenGhost(int slot) {
        return ItemStack.EMPTY;
    }
}
