// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    private final FluidState defaultFluidState = new FluidState(this);

    public abstract Item getBucket();

    public abstract boolean isSource(FluidState state);

    /** NeoForge: the physical type (density, temperature...) this fluid belongs to. */
    public abstract FluidType getFluidType();

    public final FluidState defaultFluidState() { return defaultFluidState; }

    /** This fluid's registry entry (its tags and key), once registered. */
    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }
}
