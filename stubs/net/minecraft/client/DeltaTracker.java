// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only the members MMDLib calls, written from its callers.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ZERO = runsNormally -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
