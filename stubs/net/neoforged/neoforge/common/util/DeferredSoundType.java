// Stand-in for NeoForge's net.neoforged.neoforge.common.util.DeferredSoundType: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.common.util;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.SoundType;

/** A sound type whose sounds are resolved when asked for. */
public class DeferredSoundType extends SoundType {
    private final Supplier<SoundEvent> breakSound;
    private final Supplier<SoundEvent> stepSound;
    private final Supplier<SoundEvent> placeSound;
    private final Supplier<SoundEvent> hitSound;
    private final Supplier<SoundEvent> fallSound;

    public DeferredSoundType(float volume, float pitch, Supplier<SoundEvent> breakSound, Supplier<SoundEvent> stepSound,
                             Supplier<SoundEvent> placeSound, Supplier<SoundEvent> hitSound, Supplier<SoundEvent> fallSound) {
        super(volume, pitch, null, null, null, null, null);
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    @Override public SoundEvent getBreakSound() { return breakSound.get(); }
    @Override public SoundEvent getStepSound() { return stepSound.get(); }
    @Override public SoundEvent getPlaceSound() { return placeSound.get(); }
    @Override public SoundEvent getHitSound() { return hitSound.get(); }
    @Override public SoundEvent getFallSound() { return fallSound.get(); }
}
