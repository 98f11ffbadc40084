// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.fluid.MCFluidStack: the IFluidStack that IFluidStack.of returns.
package com.blamejared.crafttweaker.api.fluid;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.material.Fluid;

public record MCFluidStack(Fluid getFluid, long getAmount, DataComponentPatch getComponentsPatch) implements IFluidStack {
    /** {@code <fluid:id> * amount}. */
    @Override
    public String getCommandString() {
        return "<fluid:" + BuiltInRegistries.FLUID.getKey(getFluid) + "> * " + getAmount;
    }

    @Override
    public String toString() {
        return getCommandString();
    }
}
