// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiContainerHandler: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.handlers;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {
    /** Screen areas JEI's overlays keep clear of. */
    default List<Rect2i> getGuiExtraAreas(T screen) {
        return List.of();
    }

    default Collection<IGuiClickableArea> getGuiClickableAreas(T screen, double mouseX, double mouseY) {
        return List.of();
    }
}
