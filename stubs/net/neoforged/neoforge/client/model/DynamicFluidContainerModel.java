// Stand-in for NeoForge's net.neoforged.neoforge.client.model.DynamicFluidContainerModel: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.client.model;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidUtil;

public class DynamicFluidContainerModel {
    private DynamicFluidContainerModel() {}

    /** Tints layer 1 (the fluid) with the contained fluid's tint; everything else stays white. */
    public static class Colors implements ItemColor {
        @Override
        public int getColor(ItemStack stack, int tintIndex) {
            if (tintIndex != 1) return 0xFFFFFFFF;
            return FluidUtil.getFluidContained(stack)
                    .map(fluid -> IClientFluidTypeExtensions.of(fluid.getFluid()).getTintColor(fluid))
                    .orElse(0xFFFFFFFF);
        }
    }
}
