/*
 * Wraps a JEI ingredient renderer so ingredients draw as faint ghosts while tooltips still come
 * from the wrapped renderer. Two factories build the wrappers. The item version draws through
 * GhostItems and then normal item decorations. The fluid version draws the fluid's still texture
 * at half its tint alpha, clipped to a height proportional to amount over capacity.
 */
package zone.moddev.mc.lib.client.jei;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.function.BiConsumer;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import zone.moddev.mc.lib.gui.client.GhostItems;

final class JeiGhostRenderer<T> implements IIngredientRenderer<T> {
    /**
     * The wrapped renderer is used only for tooltips. Drawing always goes through the draw
     * callback.
     */
    private final IIngredientRenderer<T> delegate;
    private final BiConsumer<GuiGraphics, T> draw;

    /**
     * Instances come only from the two static factories.
     */
    private JeiGhostRenderer(IIngredientRenderer<T> delegate, BiConsumer<GuiGraphics, T> draw) {
        this.delegate = delegate;
        this.draw = draw;
    }

    static IIngredientRenderer<ItemStack> items(IIngredientRenderer<ItemStack> delegate) {
        GhostItems ghosts = new GhostItems();
        return new JeiGhostRenderer<>(delegate, (graphics, stack) -> {
            ghosts.render(graphics, stack, 0, 0);
            // Decorations are drawn on top of the ghost at the same origin, at normal strength.
            graphics.renderItemDecorations(Minecraft.getInstance().font, stack, 0, 0);
        });
    }

    static IIngredientRenderer<FluidStack> fluids(IIngredientRenderer<FluidStack> delegate, long capacity) {
        // capacity must be nonzero, because the long division throws on zero. With capacity 4000,
        // an amount of 1000 gives 16 * 1000 / 4000 = 4 pixels. An amount of 10 gives 0, which is
        // raised to 1. Any amount at or above capacity gives the full 16.
        return new JeiGhostRenderer<>(delegate, (graphics, fluid) -> {
            // An empty fluid draws nothing.
            if (fluid.isEmpty()) {
                return;
            }
            // Fill height scales with the amount relative to capacity, at least one pixel
            int height = (int) Math.max(1L, Math.min(16L, 16L * fluid.getAmount() / capacity));
            IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
            TextureAtlasSprite sprite = Minecraft.getInstance()
                    .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(extensions.getStillTexture(fluid));
            int tint = extensions.getTintColor(fluid);

            // Flushing first keeps geometry queued before this point from picking up the tint set
            // next.
            graphics.flush();
            // The ARGB tint is unpacked into channels, with the alpha byte halved: an alpha byte
            // of 255 gives 0.5. The unsigned shift keeps the alpha byte from sign-extending.
            graphics.setColor(
                    (tint >> 16 & 255) / 255.0F,
                    (tint >> 8 & 255) / 255.0F,
                    (tint & 255) / 255.0F,
                    (tint >>> 24) / 255.0F * 0.5F
            );
            // The local slot corners are transformed through the current pose, so the scissor
            // rectangle lands where JEI has translated the slot. Floor and ceil make the rectangle
            // cover partly touched pixels. Its top sits at 16 - height, so the fill rises from the
            // bottom.
            Matrix4f matrix = graphics.pose().last().pose();
            Vector3f top = matrix.transformPosition(new Vector3f(0, 16 - height, 0));
            Vector3f bottom = matrix.transformPosition(new Vector3f(16, 16, 0));
            graphics.enableScissor(
                    (int) Math.floor(top.x()),
                    (int) Math.floor(top.y()),
                    (int) Math.ceil(bottom.x()),
                    (int) Math.ceil(bottom.y())
            );
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The full 16x16 sprite is drawn and the scissor cuts it down to the fill height. The
            // flush inside the try draws it while the tint and scissor are still active. The
            // finally block restores scissor, color and blend state even if drawing throws.
            try {
                graphics.blit(0, 0, 0, 16, 16, sprite);
                graphics.flush();
            } finally {
                graphics.disableScissor();
                graphics.setColor(1, 1, 1, 1);
                RenderSystem.disableBlend();
            }
        });
    }

    @Override
    public void render(GuiGraphics graphics, T ingredient) {
        draw.accept(graphics, ingredient);
    }

    @Override
    public List<Component> getTooltip(T ingredient, TooltipFlag flag) {
        // All tooltip variants pass straight through to the wrapped renderer.
        return delegate.getTooltip(ingredient, flag);
    }

    @Override
    public List<Component> getTooltip(
            T ingredient,
            Item.TooltipContext context,
            @Nullable Player player,
            TooltipFlag flag
    ) {
        return delegate.getTooltip(ingredient, context, player, flag);
    }

    @Override
    public void getTooltip(
            ITooltipBuilder tooltip,
            T ingredient,
            Item.TooltipContext context,
            @Nullable Player player,
            TooltipFlag flag
    ) {
        delegate.getTooltip(tooltip, ingredient, context, player, flag);
    }
}
