// Stand-in for Minecraft's net.minecraft.world.entity.Pose: only the members MMDLib calls, written from its callers.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING
}
