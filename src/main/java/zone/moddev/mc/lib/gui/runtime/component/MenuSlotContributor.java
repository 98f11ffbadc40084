package zone.moddev.mc.lib.gui.runtime.component;

import java.util.List;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.layout.ScreenLayout;
import zone.moddev.mc.lib.gui.runtime.slot.MenuSlots;

/**
 * A component that adds native menu slots and supplies shift-click destinations.
 */
public interface MenuSlotContributor extends MenuComponent {
    void addSlots(MenuSlots.Registrar slots, ScreenLayout layout);
    /**
     * Called only after every contributor's addSlots has run.
     */
    default void finishSlots(MenuSlots.Registrar slots, ScreenLayout layout) {}
    default void position(ScreenLayout layout) {}

    /**
     * Lower values are considered earlier for shift-click insertion.
     */
    default int transferPriority() { return 0; }

    /**
     * Returns this component's insertion targets for an outgoing stack.
     * An empty list means that it does not accept the stack; ordering for accepted
     * stacks is still supplied by {@link #transferPriority()}.
     */
    default List<Slot> destinations(ItemStack stack) { return List.of(); }
}
