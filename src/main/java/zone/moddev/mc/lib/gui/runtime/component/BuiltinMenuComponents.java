/*
 * Declares the typed keys of the built-in menu components and registers each one on a
 * MenuComponentRegistry with a factory, an order and its synchronized fields. Each factory reads
 * the menu layout's drawers and the optional screen host from the registry Context. When something
 * it needs is missing it returns null, which leaves that component out of the menu. The backpack
 * and curios components share one key class and one equipped-container discovery per context.
 */
package zone.moddev.mc.lib.gui.runtime.component;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.drawer.BuiltinDrawers;
import zone.moddev.mc.lib.gui.model.containers.UpgradesDrawerElement;
import zone.moddev.mc.lib.gui.runtime.AutomationMenu;
import zone.moddev.mc.lib.gui.runtime.ContainerDrawerMenu;
import zone.moddev.mc.lib.gui.runtime.EquippedContainers;
import zone.moddev.mc.lib.gui.runtime.InventoryMenuComponent;
import zone.moddev.mc.lib.gui.runtime.RedstoneMenu;
import zone.moddev.mc.lib.gui.runtime.StatsMenuComponent;
import zone.moddev.mc.lib.gui.runtime.TooltipMenuComponent;
import zone.moddev.mc.lib.gui.runtime.UpgradesMenu;
import zone.moddev.mc.lib.gui.runtime.slot.ReservationMenuComponent;

public final class BuiltinMenuComponents {
    public static final MenuComponentKey<UpgradesMenu> UPGRADES =
            new MenuComponentKey<>(BuiltinDrawers.UPGRADES, UpgradesMenu.class);
    public static final MenuComponentKey<TooltipMenuComponent> TOOLTIPS =
            new MenuComponentKey<>(ResourceLocation.parse("mmdlib:tooltips"), TooltipMenuComponent.class);
    public static final MenuComponentKey<ReservationMenuComponent> RESERVATIONS =
            new MenuComponentKey<>(ResourceLocation.parse("mmdlib:reservations"), ReservationMenuComponent.class);
    public static final MenuComponentKey<InventoryMenuComponent> INVENTORY =
            new MenuComponentKey<>(ResourceLocation.parse("mmdlib:inventory"), InventoryMenuComponent.class);
    public static final MenuComponentKey<StatsMenuComponent> STATS =
            new MenuComponentKey<>(BuiltinDrawers.STATS, StatsMenuComponent.class);
    public static final MenuComponentKey<AutomationMenu> AUTOMATION =
            new MenuComponentKey<>(BuiltinDrawers.SIDES, AutomationMenu.class);
    public static final MenuComponentKey<RedstoneMenu> REDSTONE =
            new MenuComponentKey<>(BuiltinDrawers.REDSTONE, RedstoneMenu.class);
    /**
     * BACKPACK and CURIOS use the same component class and differ only in drawer id and in the
     * flag passed to equipment.
     */
    public static final MenuComponentKey<ContainerDrawerMenu> BACKPACK =
            new MenuComponentKey<>(BuiltinDrawers.BACKPACK, ContainerDrawerMenu.class);
    public static final MenuComponentKey<ContainerDrawerMenu> CURIOS =
            new MenuComponentKey<>(BuiltinDrawers.CURIOS, ContainerDrawerMenu.class);

    private BuiltinMenuComponents() {
    }

    /**
     * Sorted by order, the factories run as inventory -1000, reservations -900, automation 0,
     * redstone 10, upgrades 15, stats 20, tooltips 25, backpack 30 and curios 40, so the inventory
     * component is built before any other. Calling this twice on one registry throws on the first
     * duplicate key.
     */
    static void register(final MenuComponentRegistry registry) {
        // Uses the first UpgradesDrawerElement among the elements of the upgrades drawers; if that
        // drawer is absent or holds another element type, the factory yields null.
        registry.register(UPGRADES, 15, c -> c.menu().layout().drawers().stream()
                .filter(d -> d.type().equals(BuiltinDrawers.UPGRADES))
                .flatMap(d -> d.element().stream())
                .filter(UpgradesDrawerElement.class::isInstance).map(UpgradesDrawerElement.class::cast)
                .findFirst().map(e -> new UpgradesMenu(c.menu(), e)).orElse(null));
        registry.register(TOOLTIPS, 25, TooltipMenuComponent::new, TooltipMenuComponent.ROWS);
        registry.register(INVENTORY, -1000, InventoryMenuComponent::new, InventoryMenuComponent.HINTS);
        // Reservations are created for every menu; without a host the fluid source is passed as
        // null.
        registry.register(RESERVATIONS, -900, c -> new ReservationMenuComponent(c.menu().nativeSlots(),
                c.client(), c.host() == null ? null : c.host().screenFluids()), ReservationMenuComponent.PLANS,
                ReservationMenuComponent.TANK_PLANS);
        // Needs the sides drawer, a host and a non-null automation source; missing any one of them
        // gives null.
        registry.register(AUTOMATION, 0, c -> hasDrawer(c, BuiltinDrawers.SIDES)
                && c.host() != null && c.host().screenAutomation() != null
                ? new AutomationMenu(c.menu(), c.host().screenAutomation(), c.inventory().player,
                c.client()) : null);
        registry.register(REDSTONE, 10, c -> hasDrawer(c, BuiltinDrawers.REDSTONE)
                && c.host() != null && c.host().screenRedstone() != null
                ? new RedstoneMenu(c.menu(), c.inventory().player, c.host().screenRedstone(),
                c.client()) : null);
        registry.register(STATS, 20, c -> hasDrawer(c, BuiltinDrawers.STATS) ? new StatsMenuComponent(c)
                : null, StatsMenuComponent.PAGES);
        registry.register(BACKPACK, 30, c -> hasDrawer(c, BuiltinDrawers.BACKPACK)
                ? equipment(c, false) : null);
        registry.register(CURIOS, 40, c -> hasDrawer(c, BuiltinDrawers.CURIOS)
                ? equipment(c, true) : null);
    }

    /**
     * True when at least one layout drawer has exactly this type id.
     */
    private static boolean hasDrawer(final MenuComponentRegistry.Context context, final ResourceLocation type) {
        return context.menu().layout().drawers().stream()
                .anyMatch(drawer -> drawer.type().equals(type));
    }

    /**
     * The Discovery comes from Context.shared, so the backpack and curios components of one menu
     * use a single instance. The list supplier runs on each call and returns an empty list unless
     * the bound screen shows the player inventory. Otherwise the flag picks the equipment list
     * over the containers list.
     */
    private static ContainerDrawerMenu equipment(final MenuComponentRegistry.Context context,
                                                 final boolean equipment) {
        final var discovery = context.shared(EquippedContainers.Discovery.class,
                () -> new EquippedContainers.Discovery(context.inventory().player));
        return new ContainerDrawerMenu(context.menu(), context.inventory().player,
                () -> context.menu().bound.screen().playerInventory()
                        ? equipment ? discovery.get().equipment() : discovery.get().containers() : List.of(),
                equipment, discovery::invalidate);
    }
}
