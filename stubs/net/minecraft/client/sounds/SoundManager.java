// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: only the members MMDLib calls, written from its callers.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/** Holds the playing sounds (nothing is heard); tick() advances tickable ones and drops stopped ones. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) return;
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(playing))
            if (sound instanceof TickableSoundInstance tickable) tickable.tick();
        playing.removeIf(sound -> sound instanceof TickableSoundInstance tickable && tickable.isStopped()
                || !sound.isLooping() && !(sound instanceof TickableSoundInstance));
    }

    public List<SoundInstance> playing() {
        return List.copyOf(playing);
    }
}
