// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiClickableArea: only the members MMDLib calls, written from its callers.
package mezz.jei.api.gui.handlers;

import java.util.List;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

/** A screen area that shows recipes when clicked. */
public interface IGuiClickableArea {
    Rect2i getArea();

    void onClick(IFocusFactory focusFactory, IRecipesGui recipesGui);

    default void getTooltip(ITooltipBuilder tooltip) {
    }

    /** The area {@code x, y, width, height} that shows the recipes of the types. */
    static IGuiClickableArea createBasic(int x, int y, int width, int height, RecipeType<?>... types) {
        Rect2i area = new Rect2i(x, y, width, height);
        List<RecipeType<?>> shown = List.of(types);
        return new IGuiClickableArea() {
            @Override
            public Rect2i getArea() {
                return area;
            }

            @Override
            public void onClick(IFocusFactory focusFactory, IRecipesGui recipesGui) {
                recipesGui.showTypes(shown);
            }

            @Override
            public void getTooltip(ITooltipBuilder tooltip) {
                tooltip.add(Component.translatable("jei.tooltip.show.recipes"));
            }
        };
    }
}
