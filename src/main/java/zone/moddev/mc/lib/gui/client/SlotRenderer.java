/*
 * Draws a slot element through a painter. The element chooses the background, icon and ghost item
 * for the given contents and hint, and the painter places them in bounds. The background is tinted
 * with the group colour, while icons and ghosts go at the element's item position, scaled to its
 * item size.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;

final class SlotRenderer {
    private final GhostItems ghosts = new GhostItems();

    void draw(GuiGraphics graphics, Rect bounds, SlotElement element,
              ItemStack contents, ItemStack hint, Optional<Integer> groupColour) {
        // item[0] and item[1] are the x and y of the item area.
        int[] item = element.itemPosition(bounds);
        element.render(new SlotElement.Painter() {
            public void background(ResourceLocation sprite, int tint) {
                // The group colour is merged into the tint, whose RGB bytes become a colour
                // multiplier with alpha 1. The colour is reset to white afterwards.
                tint = ElementDrawing.backgroundTint(tint, groupColour);
                graphics.setColor((tint >> 16 & 255) / 255F, (tint >> 8 & 255) / 255F,
                        (tint & 255) / 255F, 1F);
                graphics.blitSprite(sprite, bounds.x(), bounds.y(), bounds.width(), bounds.height());
                graphics.setColor(1F, 1F, 1F, 1F);
            }

            public void icon(ResourceLocation sprite, Optional<ResourceLocation> atlas) {
                int size = element.appearance().itemSize();
                // Without an atlas the icon is a GUI sprite; with one, the sprite is looked up in
                // that texture atlas and blitted at depth 0.
                if (atlas.isEmpty()) graphics.blitSprite(sprite, item[0], item[1], size, size);
                else graphics.blit(item[0], item[1], 0, size, size, Minecraft.getInstance()
                        .getTextureAtlas(atlas.get()).apply(sprite));
            }

            public void ghost(ItemStack stack, float alpha) {
                graphics.pose().pushPose();
                graphics.pose().translate(item[0], item[1], 0);
                // Ghosts render at 16 pixels, so scaling by itemSize/16 fits them; an item size of
                // 18 gives 1.125. Translating first keeps the position itself unscaled.
                float scale = element.appearance().itemSize() / 16F;
                graphics.pose().scale(scale, scale, 1F);
                ghosts.render(graphics, stack, 0, 0, alpha);
                graphics.pose().popPose();
            }
        }, contents, hint);
    }
}
