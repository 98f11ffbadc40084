// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: only the members MMDLib calls, written from its callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    /** Draws the entity inside the box, turned towards the mouse; there is no GL context, so nothing is drawn. */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics graphics, int x1, int y1, int x2, int y2,
                                                           int scale, float yOffset, float mouseX, float mouseY,
                                                           LivingEntity entity) {}
}
