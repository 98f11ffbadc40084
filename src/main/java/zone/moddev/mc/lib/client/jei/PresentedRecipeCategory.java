/*
 * Turns a per-recipe `RecipePresentation` into a JEI category. `setRecipe` makes a visible slot
 * with tooltip for each presented item and an invisible ingredient for each fluid, `draw` paints
 * the presentation's background, and `createRecipeExtras` adds its tooltip areas. Each of the
 * three calls `presentation` on its own, so a subclass must return a consistent result for the
 * same recipe every time.
 */
package zone.moddev.mc.lib.client.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.gui.client.recipe.RecipePresentation;
import zone.moddev.mc.lib.gui.layout.Rect;

/** A recipe category whose slots, background and tooltip areas come from a {@link RecipePresentation}. */
public abstract class PresentedRecipeCategory<T> extends AbstractRecipeCategory<T> {
    protected PresentedRecipeCategory(
            RecipeType<T> type,
            Component title,
            IDrawable icon,
            int width,
            int height
    ) {
        super(type, title, icon, width, height);
    }

    /**
     * Called anew by `setRecipe`, `draw` and `createRecipeExtras`, and on every `draw` call, so it
     * should be cheap.
     */
    public abstract RecipePresentation presentation(T recipe);

    private static RecipeIngredientRole role(RecipePresentation.Role role) {
        // Maps by constant name, so every `RecipePresentation.Role` must share a name with a
        // `RecipeIngredientRole`, or `valueOf` throws `IllegalArgumentException`.
        return RecipeIngredientRole.valueOf(role.name());
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses) {
        RecipePresentation view = presentation(recipe);
        for (RecipePresentation.Item item : view.items()) {
            IRecipeSlotBuilder slot = builder.addSlot(role(item.role()), item.x(), item.y())
                    .addItemStack(item.stack());

            // The presentation's tooltip lines are appended to the slot's own tooltip.
            slot.addRichTooltipCallback(((recipeSlotView, tooltip) -> item.tooltip().forEach(tooltip::add)));
        }
        for (RecipePresentation.Fluid fluid : view.fluids()) {
            // Fluids get no drawn slot; as invisible ingredients they still count under their role
            // when JEI looks recipes up.
            builder.addInvisibleIngredients(role(fluid.role()))
                    .addIngredient(NeoForgeTypes.FLUID_STACK, fluid.stack());
        }
    }

    @Override
    public void draw(
            T recipe,
            IRecipeSlotsView slots,
            GuiGraphics graphics,
            double mouseX,
            double mouseY
    ) {
        presentation(recipe).drawBackground(graphics);
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, T recipe, IFocusGroup focuses) {
        for (RecipePresentation.Tooltip tooltip : presentation(recipe).tooltips()) {
            Rect r = tooltip.bounds();
            // Each presented rectangle becomes a hover area showing its lines.
            builder.addTooltipArea(r.x(), r.y(), r.width(), r.height()).setTooltip(tooltip.lines());
        }
    }
}
