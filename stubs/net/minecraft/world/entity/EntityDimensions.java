// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: only the members MMDLib calls, written from its callers.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, false);
    }
}
