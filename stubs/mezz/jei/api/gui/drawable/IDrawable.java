// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphics;

public interface IDrawable {
    int getWidth();

    int getHeight();

    void draw(GuiGraphics graphics, int x, int y);

    default void draw(GuiGraphics graphics) {
        draw(graphics, 0, 0);
    }
}
