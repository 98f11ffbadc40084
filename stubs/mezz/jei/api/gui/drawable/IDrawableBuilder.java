// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawableBuilder: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.drawable;

public interface IDrawableBuilder {
    IDrawableBuilder setTextureSize(int width, int height);

    IDrawableStatic build();

    /** A drawable revealed over {@code ticks} ticks from the start side; {@code inverted} hides it instead. */
    IDrawableAnimated buildAnimated(int ticks, IDrawableAnimated.StartDirection start, boolean inverted);
}
