// Stand-in for JEI's mezz.jei.api.gui.widgets.ITextWidget: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.IPlaceable;

public interface ITextWidget extends IPlaceable<ITextWidget> {
    ITextWidget setColor(int color);
}
