// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawableAnimated: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.drawable;

public interface IDrawableAnimated extends IDrawable {
    enum StartDirection {
        TOP, BOTTOM, LEFT, RIGHT
    }
}
