// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: the description of a particle to spawn.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
