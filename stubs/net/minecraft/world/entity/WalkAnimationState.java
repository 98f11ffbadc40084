// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: only the members MMDLib calls, written from its callers.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float speed() {
        return speed;
    }
}
