/*
 * Each factory returns a lambda that draws at the given position. gui blits a standalone texture,
 * atlas looks up its sprite in the block atlas on every draw, and item asks its supplier for a
 * stack each time, so the icon follows whatever stack is current.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a 16x16 icon from a GUI texture, the block atlas or an item.
 */
@FunctionalInterface
public interface IconSprite {
    void draw(GuiGraphics graphics, int x, int y);

    static IconSprite gui(ResourceLocation sprite) {
        return (graphics, x, y) -> ElementDrawing.blit(graphics, sprite, x, y, 16, 16);
    }

    static IconSprite atlas(ResourceLocation sprite) {
        return (graphics, x, y) -> {
            TextureAtlasSprite full = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(sprite);
            graphics.blit(x, y, 0, 16, 16, full);
        };
    }

    static IconSprite item(Supplier<ItemStack> item) {
        return (graphics, x, y) -> graphics.renderItem(item.get(), x, y);
    }
}
