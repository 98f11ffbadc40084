/*
 * Draws the reservation overlay on an inventory slot. The slot element decides what to show and
 * calls back into a painter, which draws translucent ghost items at the slot position and small
 * right-aligned quantity labels.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;

final class ReservationOverlay {
    /**
     * Labels are drawn at 87.5% size, and the measured text width is shrunk by the same factor so
     * right alignment works in screen pixels.
     */
    private static final float COUNT_SCALE = .875F;
    private final GhostItems ghosts = new GhostItems();

    void render(GuiGraphics g, Font font, Slot slot, SlotElement element, ItemStack displayed, SlotPlan plan, String countString) {
        element.renderOverlay(new SlotElement.OverlayPainter() {
            public void ghost(ItemStack stack, float alpha) {
                ghosts.render(g, stack, slot.x, slot.y, alpha);
            }

            public void quantity(String text, boolean bottom) {
                // With bottom set, the label moves 9 pixels down onto the lower half of the slot.
                label(g, font, text, slot.x, slot.y + (bottom ? 9 : 0));
            }
        }, displayed, plan, countString);
    }

    private static void label(GuiGraphics g, Font font, String text, int x, int y) {
        g.pose().pushPose();
        // The right edge sits at x+17, so an 8-pixel label scaled to 7 starts at x+10. A depth of
        // 200 draws the text in front of what was already rendered at lower depth.
        g.pose().translate(x + 17 - font.width(text) * COUNT_SCALE, y, 200);
        g.pose().scale(COUNT_SCALE, COUNT_SCALE, 1);
        g.drawString(font, text, 0, 0, 0xffffffff, true);
        // Popping the pose keeps later drawing from being shifted or scaled.
        g.pose().popPose();
    }
}
