// Stand-in for JEI's mezz.jei.api.gui.builder.ITooltipBuilder: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.FormattedText;

public interface ITooltipBuilder {
    void add(FormattedText line);
}
