// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawableStatic: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.drawable;

public interface IDrawableStatic extends IDrawable {
}
