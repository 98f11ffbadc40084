// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
}
