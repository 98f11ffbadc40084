/*
 * Draws a progress bar as two layers over the same bounds: the background in full and the
 * foreground sprite clipped to the progress fraction along direction. fill turns width, height and
 * progress into the revealed rectangle, and layers pairs it with an optional rotation angle and a
 * layer box whose sides swap for vertical directions when rotation is on. Values are limited to
 * numbers by valueKinds and validate.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.ProgressDirection;
import zone.moddev.mc.lib.gui.model.ValueContract;
import zone.moddev.mc.lib.gui.value.ValueType;

/**
 * A directional progress-bar sprite: a full `background` with the `sprite` revealed over
 * its `direction` fraction.
 *
 * <p>With {@link #rotate} set the fill is authored left-to-right ({@link ProgressDirection#RIGHT})
 * and rotated into the `direction` being displayed; the layer box then swaps width and height
 * for the vertical directions. */
public class ProgressSpriteElement extends SpriteElement {
    private final ResourceLocation background;
    private final int backgroundTint;
    private final ProgressDirection direction;
    private final boolean rotate;

    public ProgressSpriteElement(Common common, ResourceLocation background,
                                 ResourceLocation foreground, int width, int height,
                                 ProgressDirection direction) {
        // Short form: the same full tint for both layers and no rotation.
        this(common, background, foreground, width, height, direction, 0xFFFFFFFF, 0xFFFFFFFF, false);
    }

    public ProgressSpriteElement(Common common, ResourceLocation background,
                                 ResourceLocation foreground, int width, int height,
                                 ProgressDirection direction, int tint, int backgroundTint,
                                 boolean rotate) {
        super(common, foreground, width, height, tint);
        this.background = Objects.requireNonNull(background);
        this.direction = Objects.requireNonNull(direction);
        this.backgroundTint = backgroundTint;
        this.rotate = rotate;
    }

    public ResourceLocation background() { return background; }
    public int backgroundTint() { return backgroundTint; }
    public ProgressDirection direction() { return direction; }
    public boolean rotate() { return rotate; }

    /** The revealed sub-rectangle for a `width`×`height` sprite at `progress`. */
    public Rect fill(int width, int height, double progress) {
        // NaN counts as empty and values outside 0..1 are clamped, so the rectangle never leaves
        // the sprite.
        double p = Double.isNaN(progress) ? 0 : Math.clamp(progress, 0, 1);
        // Both sides are scaled but each direction uses one: width 24 at 0.5 gives 12, so RIGHT
        // reveals x 0..12 and LEFT starts at x 12; height 24 at 0.25 gives UP a 6-high strip at y
        // 18.
        int fillWidth = (int) Math.round(width * p);
        int fillHeight = (int) Math.round(height * p);
        return switch (direction) {
            case RIGHT -> new Rect(0, 0, fillWidth, height);
            case LEFT -> new Rect(width - fillWidth, 0, fillWidth, height);
            case UP -> new Rect(0, height - fillHeight, width, fillHeight);
            case DOWN -> new Rect(0, 0, width, fillHeight);
        };
    }

    @Override
    public List<Layer> layers(Rect bounds, double time, double progress) {
        // Without rotate the angle is 0 for every direction and fill alone sets which way the bar
        // grows.
        float angle = !rotate ? 0 : switch (direction) {
            case RIGHT -> 0;
            case LEFT -> (float) Math.PI;
            case UP -> (float) -Math.PI / 2;
            case DOWN -> (float) Math.PI / 2;
        };
        // Authored left-to-right: rotating by `angle` lands it in `direction`. Only the aspect the sprite draws into swaps for the vertical directions.
        boolean vertical = rotate && (direction == ProgressDirection.UP || direction == ProgressDirection.DOWN);
        // The fill rectangle keeps unswapped bounds coordinates; only the drawing box swaps, so a
        // rotated UP bar 16 wide and 24 tall gets a 24x16 box.
        int boxWidth = vertical ? bounds.height() : bounds.width();
        int boxHeight = vertical ? bounds.width() : bounds.height();
        // Background comes first so the fill layer draws over it, both with the same angle and
        // box.
        return List.of(
                new Layer(background, backgroundTint, new Rect(0, 0, bounds.width(), bounds.height()), angle,
                        boxWidth, boxHeight),
                new Layer(sprite(), tint(), fill(bounds.width(), bounds.height(), progress), angle,
                        boxWidth, boxHeight));
    }

    @Override
    public String toString() {
        // Appends this class's fields so sprites differing only in them print differently.
        return super.toString() + '[' + background + ',' + backgroundTint + ',' + direction
                + ',' + rotate + ']';
    }

    @Override
    public Set<ValueType<?>> valueKinds(WidgetTypes widgets) {
        return ValueContract.NUMBERS;
    }

    @Override
    public void validate() {
        super.validate();
        ValueContract.require(this, "a <progress-sprite>", true);
    }
}
