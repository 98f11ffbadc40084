// Stand-in for Minecraft's net.minecraft.client.resources.sounds.TickableSoundInstance: only the members MMDLib calls, written from its callers.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
