/*
 * A sprite that steps through a list of frame textures as ticks pass, drawn as a single layer that
 * fills its bounds. The constructor gives the first frame to SpriteElement, keeps an unmodifiable
 * copy of the frames and rejects a non-positive tick count. frameAt maps elapsed ticks to a frame,
 * and layers calls it on each request.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Common;

public class AnimatedSpriteElement extends SpriteElement {
    private final List<ResourceLocation> frames;
    private final int ticksPerFrame;
    private final boolean loop;

    public AnimatedSpriteElement(
            Common common, List<ResourceLocation> frames, int width, int height,
            int tint, int ticksPerFrame, boolean loop) {
        // first(frames) runs before super, so an empty list fails with IllegalArgumentException
        // before the tick count is checked.
        super(common, first(frames), width, height, tint);
        this.frames = List.copyOf(frames);
        if (ticksPerFrame <= 0) {
            throw new IllegalArgumentException("ticks-per-frame must be positive");
        }
        this.ticksPerFrame = ticksPerFrame;
        this.loop = loop;
    }

    private static ResourceLocation first(List<ResourceLocation> frames) {
        if (frames.isEmpty()) {
            throw new IllegalArgumentException("Animation requires at least one frame");
        }
        return frames.getFirst();
    }

    public List<ResourceLocation> frames() { return frames; }
    public int ticksPerFrame() { return ticksPerFrame; }
    public boolean loop() { return loop; }
    public ResourceLocation frameAt(double ticks) {
        // Negative ticks clamp to 0, then the index is floor(ticks / ticksPerFrame): 7.5 ticks at
        // 2 per frame gives index 3.
        var index = (long) Math.floor(Math.max(0, ticks) / ticksPerFrame);
        // Looping wraps the index, so with 3 frames index 4 picks frame 1; without looping the
        // index holds on the last frame, so index 4 picks frame 2.
        return frames.get((int) (loop ? index % frames.size() : Math.min(index, frames.size() - 1)));
    }

    @Override
    public List<Layer> layers(Rect bounds, double ticks, double progress) {
        // The layer rectangle sits at the element's origin with the bounds size; the progress
        // argument does not affect the result.
        return List.of(new Layer(frameAt(ticks), tint(),
                new Rect(0, 0, bounds.width(), bounds.height()), 0, bounds.width(), bounds.height()));
    }

    @Override public String toString() {
        return super.toString() + "[" + frames + "," + ticksPerFrame + "," + loop + "]";
    }
}
