// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions: only the members MMDLib calls, written from its callers.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** A coloured redstone-dust particle. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
    }

    public Vector3f getColor() {
        return color;
    }
}
