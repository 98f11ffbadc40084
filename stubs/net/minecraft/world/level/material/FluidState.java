// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid owner;

    public FluidState(Fluid owner) {
        this.owner = owner;
    }

    public Fluid getType() { return owner; }
}
