// Stand-in for JEI's mezz.jei.api.gui.placement.IPlaceable: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.placement;

public interface IPlaceable<THIS extends IPlaceable<THIS>> {
    /** Places the element at {@code x, y} of the recipe area. */
    THIS setPosition(int x, int y);
}
