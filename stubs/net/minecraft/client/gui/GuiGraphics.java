// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only the members MMDLib calls, written from its callers.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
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

/** Drawing does nothing (there is no GL context); the pose and scissor stacks are real. */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<Scissor> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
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

    /** Pushes a clip rectangle, intersected with the current one. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        Scissor next = new Scissor(minX, minY, maxX, maxY);
        Scissor top = scissors.peekLast();
        if (top != null) next = new Scissor(Math.max(minX, top.minX), Math.max(minY, top.minY),
                Math.max(Math.max(minX, top.minX), Math.min(maxX, top.maxX)),
                Math.max(Math.max(minY, top.minY), Math.min(maxY, top.maxY)));
        scissors.addLast(next);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        Scissor top = scissors.peekLast();
        return top == null || x >= top.minX && x < top.maxX && y >= top.minY && y < top.maxY;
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

    private record Scissor(int minX, int minY, int maxX, int maxY) {}
}
