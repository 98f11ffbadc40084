// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
