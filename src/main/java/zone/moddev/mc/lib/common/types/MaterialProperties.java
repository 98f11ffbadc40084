/*
 * Holds a material's type, color, numeric stats, harvest tags and extra named values. The same
 * rules are enforced twice: MAP_CODEC reports bad data as DataResult errors while decoding, and
 * the constructor throws for values built in code.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Pure material data. */
public record MaterialProperties(
		String type,
		int color,
		double hardness,
		double strength,
		double magic,
		double damage,
		Set<ResourceLocation> harvestTags,
		Map<String, Double> special
) {
	/**
	 * Every value matches the codec's fallback for its field, so decoding an empty map gives a
	 * value equal to DEFAULT.
	 */
	public static final MaterialProperties DEFAULT = new MaterialProperties(
			"generic", -1, 0.0D, 0.0D, 0.0D, 0.0D, Set.of(), Map.of()
	);

	public MaterialProperties {
		if (type == null || type.isBlank())
			throw new IllegalArgumentException("Material type must not be blank");
		// Negative damage is allowed; only its finiteness is checked. Checking isFinite first
		// matters because NaN compares false against zero and would pass a bare < 0 test.
		if (!Double.isFinite(hardness) || hardness < 0D || !Double.isFinite(strength) || strength < 0D
				|| !Double.isFinite(magic) || magic < 0D || !Double.isFinite(damage))
			throw new IllegalArgumentException("Material stats must be finite; hardness, strength, and magic must be nonnegative");
		// The copies run before the special check, so it reads the immutable copy. Map.copyOf also
		// throws on null keys or values, so getKey below is never null.
		harvestTags = Set.copyOf(harvestTags);
		special = Map.copyOf(special);
		if (special.entrySet().stream().anyMatch(e -> e.getKey().isBlank() || !Double.isFinite(e.getValue())))
			throw new IllegalArgumentException("Extra property names must be nonblank and values finite");
	}

	/**
	 * Codec.validate applies the check when decoding and when encoding.
	 */
	private static final Codec<Double> FINITE = Codec.DOUBLE.validate(value ->
			Double.isFinite(value) ? DataResult.success(value) : DataResult.error(() -> "Property must be finite"));

	/**
	 * Chained on FINITE, so infinity fails with the finiteness message before the sign is tested.
	 */
	private static final Codec<Double> NONNEGATIVE = FINITE.validate(value ->
			value >= 0D ? DataResult.success(value) : DataResult.error(() -> "Property must be nonnegative"));

	/**
	 * Used for both the type and the special map keys, matching the constructor's blank checks.
	 */
	private static final Codec<String> NONBLANK = Codec.STRING.validate(value ->
			!value.isBlank() ? DataResult.success(value) : DataResult.error(() -> "Name must not be blank"));

	/**
	 * The fields must stay in record component order, because apply passes them by position to the
	 * canonical constructor. harvest_tags is a list in data: it is deduplicated into a set when
	 * decoding and sorted when encoding.
	 */
	public static final MapCodec<MaterialProperties> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			NONBLANK.optionalFieldOf("type", "generic").forGetter(MaterialProperties::type),
			Codec.INT.optionalFieldOf("color", -1).forGetter(MaterialProperties::color),
			NONNEGATIVE.optionalFieldOf("hardness", 0.0D).forGetter(MaterialProperties::hardness),
			NONNEGATIVE.optionalFieldOf("strength", 0.0D).forGetter(MaterialProperties::strength),
			NONNEGATIVE.optionalFieldOf("magic", 0.0D).forGetter(MaterialProperties::magic),
			FINITE.optionalFieldOf("damage", 0.0D).forGetter(MaterialProperties::damage),
			ResourceLocation.CODEC.listOf()
					.xmap(Set::copyOf, tags -> tags.stream().sorted().toList())
					.optionalFieldOf("harvest_tags", Set.of()).forGetter(MaterialProperties::harvestTags),
			Codec.unboundedMap(NONBLANK, FINITE).optionalFieldOf("special", Map.of())
					.forGetter(MaterialProperties::special)
	).apply(i, MaterialProperties::new));
}
