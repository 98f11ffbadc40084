// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.fluid.IFluidStack: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.fluid;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;

/** A script fluid stack: a fluid, an amount in millibuckets and its component changes. */
public interface IFluidStack {
    Fluid getFluid();

    long getAmount();

    DataComponentPatch getComponentsPatch();

    String getCommandString();

    static IFluidStack of(Fluid fluid, long amount) {
        return of(fluid, amount, DataComponentPatch.EMPTY);
    }

    static IFluidStack of(Fluid fluid, long amount, DataComponentPatch components) {
        return new MCFluidStack(fluid, amount, components);
    }
}
