/*
 * Holds per-part settings read from data and checks them at two levels. A name pattern is checked
 * by checkPattern, which throws from the constructor and is turned into a DataResult error by
 * validPattern for the codec. check then rejects invalid field combinations after the whole record
 * is decoded. name() fills the pattern with a material name.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.codecs.BlockEntityTemplate;

/** Declarative metadata for a material part. */
public record PartMetadata(
		List<String> aliases,
		Optional<ResourceLocation> entityFactory,
		FactoryData entityData,
		Optional<BlockEntityTemplate> blockEntity, Optional<String> namePattern, boolean inAll
) {
	/**
	 * The placeholder a name_pattern must contain exactly once; name() replaces it.
	 */
	public static final String MATERIAL = "{material}";

	/**
	 * Uses the four-argument constructor, so the pattern is empty and inAll is true, matching the
	 * codec's fallbacks.
	 */
	public static final PartMetadata EMPTY = new PartMetadata(List.of(), Optional.empty(), FactoryData.EMPTY, Optional.empty());

	/**
	 * A bad pattern becomes a decode error through validPattern before the constructor could
	 * throw. check then runs on the built value.
	 */
	public static final Codec<PartMetadata> CODEC = RecordCodecBuilder.<PartMetadata>create(i -> i.group(
			Codec.STRING.listOf().optionalFieldOf("aliases", List.of()).forGetter(PartMetadata::aliases),
			ResourceLocation.CODEC.optionalFieldOf("entity_factory").forGetter(PartMetadata::entityFactory),
			FactoryData.CODEC.optionalFieldOf("entity_data", FactoryData.EMPTY).forGetter(PartMetadata::entityData),
			BlockEntityTemplate.CODEC.optionalFieldOf("block_entity").forGetter(PartMetadata::blockEntity),
			Codec.STRING.validate(PartMetadata::validPattern).optionalFieldOf("name_pattern").forGetter(PartMetadata::namePattern),
			Codec.BOOL.optionalFieldOf("in_all", true).forGetter(PartMetadata::inAll)
	).apply(i, PartMetadata::new)).validate(PartMetadata::check);

	public PartMetadata(List<String> aliases, Optional<ResourceLocation> entityFactory, FactoryData entityData,
						Optional<BlockEntityTemplate> blockEntity) {
		this(aliases, entityFactory, entityData, blockEntity, Optional.empty(), true);
	}

	public PartMetadata {
		aliases = List.copyOf(aliases);
		Objects.requireNonNull(entityFactory);
		Objects.requireNonNull(entityData);
		Objects.requireNonNull(blockEntity);
		Objects.requireNonNull(namePattern);
		// Patterns built in code get the same check as decoded ones, reported here by exception.
		namePattern.ifPresent(PartMetadata::checkPattern);
	}

	public Optional<String> name(String material) {
		// For example, a pattern "{material}_gear" with material "tin" gives "tin_gear". The
		// result is empty when no pattern is set.
		return namePattern.map(p -> p.replace(MATERIAL, material));
	}

	private static void checkPattern(String pattern) {
		int at = pattern.indexOf(MATERIAL);
		// The second search starts just after the first match. For "{material}_{material}" the
		// first match is at 0 and the second is found at 11, so the pattern is rejected.
		if (at < 0 || pattern.indexOf(MATERIAL, at + 1) >= 0)
			throw new IllegalArgumentException("name_pattern must contain " + MATERIAL + " once: " + pattern);
		// The placeholder is replaced by "m" before the path check, because braces are not allowed
		// in a ResourceLocation path. The rest must already be valid.
		if (!ResourceLocation.isValidPath(pattern.replace(MATERIAL, "m")))
			throw new IllegalArgumentException("name_pattern is not a valid ID path: " + pattern);
	}

	/**
	 * Adapts checkPattern for Codec.validate, keeping the exception's message in the error.
	 */
	private static DataResult<String> validPattern(String pattern) {
		try {
			checkPattern(pattern);
			return DataResult.success(pattern);
		} catch (IllegalArgumentException ex) {
			return DataResult.error(ex::getMessage);
		}
	}

	/**
	 * These combination rules run only through CODEC; the constructor accepts such values.
	 */
	private static DataResult<PartMetadata> check(PartMetadata value) {
		// entity_data counts as set only when it differs from FactoryData.EMPTY.
		if (value.entityFactory().isEmpty() && !value.entityData().equals(FactoryData.EMPTY))
			return DataResult.error(() -> "entity_data requires entity_factory");
		if (value.namePattern().isPresent() && value.entityFactory().isPresent())
			return DataResult.error(() -> "name_pattern cannot be used with entity_factory");
		return DataResult.success(value);
	}
}
