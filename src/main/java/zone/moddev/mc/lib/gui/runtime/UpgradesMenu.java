/*
 * Drawer session for an upgrades drawer element. Opening activates the session in the menu's
 * components and sets the element's open state; closing, including a server-side close, clears
 * that state.
 */
package zone.moddev.mc.lib.gui.runtime;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.drawer.BuiltinDrawers;
import zone.moddev.mc.lib.gui.model.containers.UpgradesDrawerElement;
import zone.moddev.mc.lib.gui.runtime.component.DrawerSession;

public final class UpgradesMenu implements DrawerSession {
    private final MachineMenu menu;
    private final UpgradesDrawerElement element;

    public UpgradesMenu(MachineMenu menu, UpgradesDrawerElement element) {
        this.menu = menu;
        this.element = element;
    }
    public UpgradesDrawerElement element() { return element; }
    @Override public ResourceLocation drawerType() { return BuiltinDrawers.UPGRADES; }
    public void open(boolean open) {
        // Activation happens only on open, but the open flag is written both ways.
        if (open) menu.components().activate(this);
        menu.elementStates().set(element, UpgradesDrawerElement.OPEN, open);
    }
    @Override public void closeServer() { open(false); }
    @Override public boolean pendingInventory() {
        // Reports pending only on the client side, and only while the menu marks this element as
        // pending.
        return menu.blockEntity.getLevel().isClientSide && menu.elementPending(element);
    }
}
