/*
 * A drawable sprite with a fixed, positive width and height and a tint that defaults to
 * 0xFFFFFFFF. measure reports the declared size whatever the text measure, and layers turns the
 * given bounds into draw instructions. By default that is one unrotated layer filling the bounds.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;

/**
 * Draws a sprite of a fixed size.
 */
public class SpriteElement implements Element {

    private final Common common;
    private final ResourceLocation sprite;
    private final int width;
    private final int height;
    private final int tint;

    public SpriteElement(Common common, ResourceLocation sprite, int width, int height) {
        this(common, sprite, width, height, 0xFFFFFFFF);
    }

    public SpriteElement(Common common, ResourceLocation sprite, int width, int height, int tint) {
        this.common = Objects.requireNonNull(common);
        this.sprite = Objects.requireNonNull(sprite);
        // Zero or negative sizes are rejected here so layout never measures an empty sprite.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Sprite dimensions must be positive");
        }
        this.width = width;
        this.height = height;
        this.tint = tint;
    }

    @Override
    public Common common() {
        return common;
    }

    public ResourceLocation sprite() {
        return sprite;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int tint() {
        return tint;
    }

    @Override
    public int[] measure(TextMeasure text) {
        return new int[] {width, height};
    }

    /**
     * One texture draw.
     */
    public record Layer(
        ResourceLocation sprite,
        int tint,
        Rect clip,
        float rotation,
        int width,
        int height
    ) {
    }

    /**
     * Layers to draw inside {@code bounds}; by default a single layer covering the whole area.
     */
    public List<Layer> layers(Rect bounds, double ticks, double progress) {
        // The default ignores ticks and progress. The clip starts at 0,0 relative to the bounds
        // and spans their full size, so the sprite stretches to the bounds rather than to width
        // and height. Subclasses may return several layers.
        return List.of(new Layer(sprite, tint, new Rect(0, 0, bounds.width(), bounds.height()), 0F,
            bounds.width(), bounds.height()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + common + "," + sprite + "," + width + "," + height + "," + tint
            + "]";
    }
}
