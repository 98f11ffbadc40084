// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: only the members MMDLib calls, written from its callers.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
    public boolean mayBuild = true;
}
