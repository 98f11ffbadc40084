/*
 * A JEI recipe category that shows crushing recipes. The category draws a 168x74 background cut
 * from a 256x256 crackhammer sheet, an animated hammer and a centered caption. setRecipe places
 * the recipe's first ingredient as the input slot and its result as the output slot. The static
 * TYPE is what the plugin uses to register crushing recipes and catalysts.
 */
package zone.moddev.mc.lib.client.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

import zone.moddev.mc.lib.common.recipes.CrushingRecipe;

final class CrushingCategory extends AbstractRecipeCategory<RecipeHolder<CrushingRecipe>> {
    /**
     * This key is shared with the plugin's recipe and catalyst registration.
     */
    static final RecipeType<RecipeHolder<CrushingRecipe>> TYPE =
            RecipeType.createRecipeHolderType(ResourceLocation.parse("mmdlib:crushing"));

    private static final ResourceLocation TEXTURE =
            ResourceLocation.parse("mmdlib:textures/gui/jei/crackhammer.png");
    private static final int WIDTH = 168;
    private static final int HEIGHT = 74;

    private final IDrawableStatic background;
    private final IDrawableAnimated hammer;

    CrushingCategory(IGuiHelper gui) {
        // The category icon is the 16x16 region at (169, 1) on the sheet.
        super(
                TYPE,
                Component.translatable("jei.mmdlib.crushing"),
                gui.drawableBuilder(TEXTURE, 169, 1, 16, 16).setTextureSize(256, 256).build(),
                WIDTH,
                HEIGHT
        );
        background = gui.drawableBuilder(TEXTURE, 0, 0, WIDTH, HEIGHT).setTextureSize(256, 256).build();
        // The hammer is the 32x32 region at (168, 18). Its animation runs 60 ticks and starts from
        // the bottom.
        hammer = gui.drawableBuilder(TEXTURE, 168, 18, 32, 32)
                .setTextureSize(256, 256)
                .buildAnimated(60, IDrawableAnimated.StartDirection.BOTTOM, false);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<CrushingRecipe> recipe, IFocusGroup focuses) {
        // Only the first ingredient is shown. A recipe with no ingredients would make getFirst
        // throw.
        builder.addInputSlot(42, 15).addIngredients(recipe.value().getIngredients().getFirst());
        ClientLevel level = Minecraft.getInstance().level;
        // The result needs registry access from the client level. With no level loaded, no output
        // slot is added.
        if (level != null) {
            builder.addOutputSlot(120, 15).addItemStack(recipe.value().getResultItem(level.registryAccess()));
        }
    }

    @Override
    public void draw(
            RecipeHolder<CrushingRecipe> recipe,
            IRecipeSlotsView slots,
            GuiGraphics graphics,
            double mouseX,
            double mouseY
    ) {
        background.draw(graphics);
        hammer.draw(graphics, 71, 8);
        Font font = Minecraft.getInstance().font;
        MutableComponent note = Component.translatable("jei.mmdlib.crushing.mined");
        // The caption is centered as (168 - textWidth) / 2: a 100-pixel caption starts at x 34. It
        // is drawn in opaque dark grey, without a shadow.
        graphics.drawString(font, note, (WIDTH - font.width(note)) / 2, 52, 0xff404040, false);
    }
}
