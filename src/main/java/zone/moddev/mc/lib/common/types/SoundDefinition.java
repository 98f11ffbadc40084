package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.ExtraCodecs;

/**
 * Datapack-defined sound: names the audible range (a missing range means a variable-range
 * event).
 */
public record SoundDefinition(Optional<Float> range) {
	public static final Codec<SoundDefinition> CODEC = RecordCodecBuilder.create(instance ->
			// The range must be positive when given.
			instance.group(
					ExtraCodecs.POSITIVE_FLOAT.optionalFieldOf("range")
							.forGetter(SoundDefinition::range)
			).apply(instance, SoundDefinition::new));

	public SoundDefinition {
		// Absence must be Optional.empty(); a null Optional is rejected.
		Objects.requireNonNull(range);
	}

	/**
	 * The runtime event for a sound id: the already registered event when one exists,
	 * otherwise a variable-range event.
	 */
	public static SoundEvent event(ResourceLocation id) {
		// A registered event is returned as is, and no range applies. The fallback is created here
		// but not registered by this method.
		return BuiltInRegistries.SOUND_EVENT.getOptional(id)
				.orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
	}

	/** A fixed-range event when this definition has a range, a variable-range event otherwise. */
	public SoundEvent create(ResourceLocation id) {
		// Unlike event, this never consults the registry.
		return range.map(r -> SoundEvent.createFixedRangeEvent(id, r))
				.orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
	}
}
