// Stand-in for Minecraft's net.minecraft.world.Clearable: only the members MMDLib calls, written from its callers.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
