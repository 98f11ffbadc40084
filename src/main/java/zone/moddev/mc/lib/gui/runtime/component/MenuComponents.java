/*
 * Holds a menu's components in insertion order and passes each lifecycle call on to every one of
 * them. Slot-contributing components get a two-pass slot install, layout positioning, and
 * shift-click destination lookup ordered by transfer priority. Reads of synced state, snapshots
 * and applied deltas go to the shared ComponentStates. Drawer activation gathers every
 * DrawerSession component and passes them to server-side arbitration.
 */
package zone.moddev.mc.lib.gui.runtime.component;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.layout.ScreenLayout;
import zone.moddev.mc.lib.gui.runtime.MachineMenu;
import zone.moddev.mc.lib.gui.runtime.slot.MenuSlots;

public final class MenuComponents {
    private final MachineMenu menu;
    private final ComponentStates state;
    private final Map<MenuComponentKey<?>, MenuComponent> values;

    MenuComponents(MachineMenu menu, Map<MenuComponentKey<?>, MenuComponent> values, ComponentStates state) {
        this.menu = menu;
        this.state = state;
        // The map is copied into a LinkedHashMap, so later changes to the caller's map don't show.
        // Iteration keeps the caller's order, and every fan-out below runs in that order.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public <T extends MenuComponent> T get(MenuComponentKey<T> key) {
        // Class.cast lets null through, so a missing key yields null rather than an exception. A
        // value of the wrong type throws ClassCastException.
        return key.type().cast(values.get(key));
    }

    public <T extends MenuComponent> T require(MenuComponentKey<T> key) {
        return Objects.requireNonNull(get(key), "Menu component is unavailable: " + key.id());
    }

    public List<MenuComponent> entries() { return List.copyOf(values.values()); }

    /**
     * Fails unless exactly one component implements the type: zero matches and two matches both
     * throw.
     */
    public <T> T requireCapability(Class<T> type) {
        List<T> found = values.values().stream().filter(type::isInstance)
                .map(type::cast).toList();
        if (found.size() != 1) {
            throw new IllegalArgumentException("Expected one menu capability: " + type.getName());
        }
        return found.getFirst();
    }

    private List<MenuSlotContributor> contributors() {
        return values.values().stream().filter(MenuSlotContributor.class::isInstance)
                .map(MenuSlotContributor.class::cast).toList();
    }

    public void installSlots(MenuSlots.Registrar slots, ScreenLayout layout) {
        // These are two separate passes, so no contributor's finishSlots runs until every
        // contributor has added its slots.
        contributors().forEach(component -> component.addSlots(slots, layout));
        contributors().forEach(component -> component.finishSlots(slots, layout));
    }

    public void position(ScreenLayout layout) {
        contributors().forEach(component -> component.position(layout));
    }

    /**
     * Example: contributors with priorities 5, 0 and 0 are asked in the order 0, 0, 5, and the
     * stable sort keeps map order for the ties. A slot returned by two contributors is kept only
     * at its first position.
     */
    public List<Slot> destinations(ItemStack stack) {
        return contributors().stream()
                .sorted(Comparator.comparingInt(MenuSlotContributor::transferPriority))
                .flatMap(component -> component.destinations(stack).stream())
                .distinct().toList();
    }

    public void tickClient() { values.values().forEach(MenuComponent::tickClient); }
    public void beforeBroadcast() { values.values().forEach(MenuComponent::beforeBroadcast); }
    public void broadcast() { values.values().forEach(MenuComponent::broadcast); }
    public void beforeInteraction() { values.values().forEach(MenuComponent::beforeInteraction); }
    public void afterInteraction() { values.values().forEach(MenuComponent::afterInteraction); }
    public void removed() { values.values().forEach(MenuComponent::removed); }
    public boolean pendingInventory() {
        return values.values().stream().anyMatch(MenuComponent::pendingInventory);
    }

    public <T> T state(MenuComponent component, ComponentSync<T> field) { return state.get(component, field); }
    public Map<Integer, Object> snapshot() { return state.sample(values.values()); }
    public void apply(Map<Integer, Object> delta) { state.apply(delta); }

    /**
     * Refused on the client. The server arbitrates among all DrawerSession components using the
     * layout's drawers.
     */
    public void activate(DrawerSession source) {
        if (menu.blockEntity.getLevel().isClientSide) throw new IllegalStateException("Drawer arbitration is server-only");
        DrawerSessions.activate(source,
                values.values().stream().filter(DrawerSession.class::isInstance)
                        .map(DrawerSession.class::cast).toList(),
                menu.layout().drawers());
    }
}
