// Stand-in for JEI's mezz.jei.api.ingredients.IIngredientRenderer: only the members MMDLib calls, written from its callers.
package mezz.jei.api.ingredients;

import java.util.List;

import mezz.jei.api.gui.builder.ITooltipBuilder;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/** Draws one kind of ingredient in a 16x16 slot and gives its tooltip. */
public interface IIngredientRenderer<T> {
    void render(GuiGraphics graphics, T ingredient);

    List<Component> getTooltip(T ingredient, TooltipFlag flag);

    default List<Component> getTooltip(T ingredient, Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        return getTooltip(ingredient, flag);
    }

    default void getTooltip(ITooltipBuilder tooltip, T ingredient, Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        getTooltip(ingredient, context, player, flag).forEach(tooltip::add);
    }
}
