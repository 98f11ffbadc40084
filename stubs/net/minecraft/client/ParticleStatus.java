// Stand-in for Minecraft's net.minecraft.client.ParticleStatus: only the members MMDLib calls, written from its callers.
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
