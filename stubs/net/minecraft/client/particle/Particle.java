// Stand-in for Minecraft's net.minecraft.client.particle.Particle: only the members MMDLib calls, written from its callers.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class Particle {
    public final ParticleOptions options;
    public final double x, y, z, xd, yd, zd;

    public Particle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        this.options = options;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    /** Particles don't age here: nothing ticks or draws them. */
    public void setLifetime(int lifetime) {
    }
}
