package zone.moddev.mc.lib.gui.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemStack;

/// Draws item stacks as translucent "ghosts": hints, reservations and chosen recipes.
public final class GhostItems {
    /// The alpha of a ghost slot when its screen sets none.
    public static final float ALPHA = .42F;

    public void render(GuiGraphics graphics, ItemStack stack, int x, int y) {
        render(graphics, stack, x, y, ALPHA);
    }

    public void render(GuiGraphics graphics, ItemStack stack, int x, int y, float alpha) {
        if (stack.isEmpty() || alpha <= 0) return;
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1, 1, 1, Math.min(1, alpha));
        try {
            graphics.renderItem(stack, x, y);
            graphics.flush();
        } finally {
            graphics.setColor(1, 1, 1, 1);
            RenderSystem.disableBlend();
        }
    }

    /// A copy of a render type that blends whatever it draws at the given alpha.
    public static RenderType fade(RenderType original, float alpha) {
        return new RenderType(original + "_ghost", original.format(), original.mode(), original.bufferSize(),
                original.affectsCrumbling(), true, () -> {
                    original.setupRenderState();
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.setShaderColor(1, 1, 1, alpha);
                }, () -> {
                    RenderSystem.setShaderColor(1, 1, 1, 1);
                    RenderSystem.disableBlend();
                    original.clearRenderState();
                }) {
        };
    }
}
