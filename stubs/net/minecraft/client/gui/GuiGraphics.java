// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only the members MMDLib calls, written from its callers.
package net.minecraft.client.gui;

import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Drawing does nothing (there is no GL context); the pose stack is real, scissors are counted. */
public class GuiGraphics {
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private int scissorDepth;

    /**
     * The minecraft argument is ignored in this stub, unlike Minecraft, where GuiGraphics keeps it
     * in a field for its item and tooltip drawing.
     */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void setColor(float red, float green, float blue, float alpha) {
        flush();
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    /** Pushes a clip rectangle; nothing is drawn, so only the stack's depth is kept. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissorDepth++;
    }

    public void disableScissor() {
        if (scissorDepth == 0) throw new IllegalStateException("Scissor stack underflow");
        scissorDepth--;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int colour) {}

    public void fillGradient(RenderType type, int minX, int minY, int maxX, int maxY, int from, int to, int z) {}

    public void renderOutline(int x, int y, int width, int height, int colour) {}

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {}

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {}

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}

    /** Returns the x just past the drawn text. */
    public int drawString(Font font, String text, int x, int y, int colour) {
        return drawString(font, text, x, y, colour, true);
    }

    public int drawString(Font font, String text, int x, int y, int colour, boolean shadow) {
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int colour) {}

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) {}

    public void renderItem(ItemStack stack, int x, int y) {}

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {}

    public void renderTooltip(Font font, Component text, int x, int y) {}

    public void renderTooltip(Font font, List<? extends Component> lines, Optional<?> image, ItemStack stack, int x, int y) {}

    public void renderComponentTooltip(Font font, List<? extends Component> lines, int x, int y) {}
}
