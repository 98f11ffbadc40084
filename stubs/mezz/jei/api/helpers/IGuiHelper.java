// Stand-in for JEI's mezz.jei.api.helpers.IGuiHelper: only the members MMDLib calls, written from its callers.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawableBuilder;

import net.minecraft.resources.ResourceLocation;

public interface IGuiHelper {
    /** A drawable of the texture region at {@code u, v} sized {@code width x height}. */
    IDrawableBuilder drawableBuilder(ResourceLocation texture, int u, int v, int width, int height);
}
