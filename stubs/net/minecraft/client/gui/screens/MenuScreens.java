// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens: only the members MMDLib calls, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MenuScreens {
    /**
     * Builds a screen for a menu. The real bound is {@code MenuAccess<T>}; javac cannot infer it for an implicitly
     * typed lambda (as MMDLib passes), so the stand-in bounds U by {@code MenuAccess<?>}.
     */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<?>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
