package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ExtraCodecs;

/**
 * Datapack-defined sound set: a base vanilla sound set plus optional per-event overrides,
 * e.g. {"base": "stone", "break": "my_dirt_break", "volume": 0.9}.
 *
 * @param base    the vanilla sound set name to derive from
 * @param breakSound override the break sound with this sound event id. Empty keeps the base set's.
 * @param step    override the step sound with this sound event id. Empty keeps the base set's.
 * @param place   override the place sound with this sound event id. Empty keeps the base set's.
 * @param hit     override the hit sound with this sound event id. Empty keeps the base set's.
 * @param fall    override the fall sound with this sound event id. Empty keeps the base set's.
 * @param volume  override the sound set's volume. Empty keeps the base set's.
 * @param pitch   override the sound set's pitch. Empty keeps the base set's.
 */
public record SoundTypeDefinition(String base, Optional<ResourceLocation> breakSound,
                                  Optional<ResourceLocation> step, Optional<ResourceLocation> place,
                                  Optional<ResourceLocation> hit, Optional<ResourceLocation> fall,
                                  Optional<Float> volume, Optional<Float> pitch) {
	/**
	 * The JSON key "break" maps to breakSound because break is a Java keyword. A missing base
	 * defaults to "stone", which passes the constructor check.
	 */
	public static final Codec<SoundTypeDefinition> CODEC = RecordCodecBuilder.create(instance ->
			instance.group(
					Codec.STRING.optionalFieldOf("base", "stone").forGetter(SoundTypeDefinition::base),
					ResourceLocation.CODEC.optionalFieldOf("break").forGetter(SoundTypeDefinition::breakSound),
					ResourceLocation.CODEC.optionalFieldOf("step").forGetter(SoundTypeDefinition::step),
					ResourceLocation.CODEC.optionalFieldOf("place").forGetter(SoundTypeDefinition::place),
					ResourceLocation.CODEC.optionalFieldOf("hit").forGetter(SoundTypeDefinition::hit),
					ResourceLocation.CODEC.optionalFieldOf("fall").forGetter(SoundTypeDefinition::fall),
					// Volume and pitch must be positive when given.
					ExtraCodecs.POSITIVE_FLOAT.optionalFieldOf("volume").forGetter(SoundTypeDefinition::volume),
					ExtraCodecs.POSITIVE_FLOAT.optionalFieldOf("pitch").forGetter(SoundTypeDefinition::pitch)
			).apply(instance, SoundTypeDefinition::new));

	public SoundTypeDefinition {
		Objects.requireNonNull(base);
		// A null Optional throws NullPointerException here; List.of itself already rejects null
		// elements.
		for (var field : List.of(breakSound, step, place, hit, fall, volume, pitch)) {
			Objects.requireNonNull(field);
		}
		// Only an unqualified name is accepted: "stone" passes, while "minecraft:stone" and ""
		// throw. Whether the name exists is not checked here.
		if (base.isBlank() || base.indexOf(':') >= 0) {
			throw new IllegalArgumentException(
					"A sound set's base must be a vanilla sound set name, got '" + base + "'");
		}
	}
}
