// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** Block sound sets are looked up by constant name (MMD "sound"), so the common ones are here. */
public class SoundType {
    public static final SoundType STONE = vanilla("stone", 1.0F, 1.0F);
    public static final SoundType WOOD = vanilla("wood", 1.0F, 1.0F);
    public static final SoundType GRAVEL = vanilla("gravel", 1.0F, 1.0F);
    public static final SoundType GLASS = vanilla("glass", 1.0F, 1.0F);
    public static final SoundType METAL = vanilla("metal", 1.0F, 1.5F);
    public static final SoundType SAND = vanilla("sand", 1.0F, 1.0F);
    public static final SoundType ANVIL = vanilla("anvil", 0.3F, 1.0F);
    public static final SoundType NETHERITE_BLOCK = vanilla("netherite_block", 1.0F, 1.0F);

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType vanilla(String name, float volume, float pitch) {
        return new SoundType(volume, pitch, event(name, "break"), event(name, "step"), event(name, "place"),
                event(name, "hit"), event(name, "fall"));
    }

    private static SoundEvent event(String name, String action) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "block." + name + "." + action));
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getStepSound() { return stepSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
    public SoundEvent getFallSound() { return fallSound; }
}
