// Stand-in for JEI's mezz.jei.api.gui.widgets.ITooltipArea: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.widgets;

import java.util.List;

import net.minecraft.network.chat.Component;

/** A rectangle of the recipe area with a tooltip. */
public interface ITooltipArea {
    ITooltipArea setTooltip(List<Component> lines);
}
