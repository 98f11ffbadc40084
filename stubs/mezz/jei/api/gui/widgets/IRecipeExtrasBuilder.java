// Stand-in for JEI's mezz.jei.api.gui.widgets.IRecipeExtrasBuilder: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.IPlaceable;

import net.minecraft.network.chat.FormattedText;

public interface IRecipeExtrasBuilder {
    /** Text wrapped to {@code maxWidth x maxHeight}. */
    ITextWidget addText(FormattedText text, int maxWidth, int maxHeight);

    IPlaceable<?> addRecipeArrowWidget();

    ITooltipArea addTooltipArea(int x, int y, int width, int height);
}
