/*
 * Ready-made types for item and fluid stacks under the mmdlib namespace, snapshotting through each
 * stack's own copy method, so drop handlers get a copied stack rather than the original.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Built-in ingredient types for item and fluid stacks.
 */
public final class IngredientTypes {
    private IngredientTypes() {
    }

    public static final IngredientType<ItemStack> ITEM =
            new IngredientType<>(ResourceLocation.parse("mmdlib:item"), ItemStack.class, ItemStack::copy);
    public static final IngredientType<FluidStack> FLUID =
            new IngredientType<>(ResourceLocation.parse("mmdlib:fluid"), FluidStack.class, FluidStack::copy);
}
