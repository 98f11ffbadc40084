// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, ResourceLocation.fromNamespaceAndPath("minecraft", "empty"), new Fluid() {
        @Override public Item getBucket() { return Items.AIR; }
        // This stub gives the empty fluid a new, unregistered FluidType, where NeoForge's empty
        // fluid returns its registered empty fluid type.
        private final FluidType type = new FluidType(FluidType.Properties.create());

        @Override public boolean isSource(FluidState state) { return false; }
        @Override public FluidType getFluidType() { return type; }
    });

    private Fluids() {}
}
