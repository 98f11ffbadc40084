// Stand-in for Minecraft's net.minecraft.world.InteractionHand: only the members MMDLib calls, written from its callers.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
