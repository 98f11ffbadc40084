// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: only the members MMDLib calls, written from its callers.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;

/** Keeps the particles it creates (nothing is drawn) so a host can inspect them. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public Particle createParticle(ParticleOptions options, double x, double y, double z,
                                   double xSpeed, double ySpeed, double zSpeed) {
        Particle particle = new Particle(options, x, y, z, xSpeed, ySpeed, zSpeed);
        particles.add(particle);
        return particle;
    }

    public List<Particle> particles() {
        return List.copyOf(particles);
    }
}
