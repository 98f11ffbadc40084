// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterMenuScreensEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Binds menu types to screen factories; getScreenConstructor reads them back. */
public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    /**
     * Registrations stay on this event alone, unlike NeoForge, where they land in the screen map
     * that MenuScreens uses to open menus.
     */
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new HashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<?>> void register(
            MenuType<? extends M> menuType, MenuScreens.ScreenConstructor<M, U> factory) {
        if (screens.putIfAbsent(menuType, factory) != null)
            throw new IllegalStateException("Duplicate attempt to register a screen for " + menuType);
    }

    @SuppressWarnings("unchecked")
    public <M extends AbstractContainerMenu> MenuScreens.ScreenConstructor<M, ?> getScreenConstructor(MenuType<M> menuType) {
        return (MenuScreens.ScreenConstructor<M, ?>) screens.get(menuType);
    }
}
