/*
 * Groups the resource ids and flags a material needs at runtime, decoded by CODEC with every field
 * optional. Missing id fields fall back to DEFAULT's iron-based values, and missing optional
 * strings stay empty. tinted defaults to true and tinted_armor to false.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Static runtime facts for a material. */
public record MaterialRuntimeSettings(
		Optional<ResourceLocation> repairItem,
		ResourceLocation incorrectBlocks,
		ResourceLocation baseBlock,
		ResourceLocation blockSetType,
		ResourceLocation armorTexture,
		Optional<String> blockSound,
		Optional<String> mapColor,
		boolean tintedArmor,
		boolean tinted) {
	/**
	 * CODEC reads this value's components while it is being built, and static fields initialize in
	 * textual order, so DEFAULT must stay declared above CODEC.
	 */
	public static final MaterialRuntimeSettings DEFAULT = new MaterialRuntimeSettings(
			Optional.empty(), ResourceLocation.parse("minecraft:incorrect_for_iron_tool"),
			ResourceLocation.parse("minecraft:iron_block"), ResourceLocation.parse("minecraft:iron"),
			ResourceLocation.parse("minecraft:iron"), Optional.empty(), Optional.empty(), false, true);

	public MaterialRuntimeSettings(
			Optional<ResourceLocation> repairItem,
			ResourceLocation incorrectBlocks,
			ResourceLocation baseBlock,
			ResourceLocation blockSetType,
			ResourceLocation armorTexture,
			Optional<String> blockSound,
			Optional<String> mapColor,
			boolean tintedArmor) {
		// The eight-argument form is for callers without a tinted value. It passes true, the same
		// default CODEC uses for a missing tinted field.
		this(repairItem, incorrectBlocks, baseBlock, blockSetType, armorTexture, blockSound, mapColor, tintedArmor, true);
	}

	/**
	 * repair_item, block_sound and map_color decode to Optional.empty() when absent. Each other
	 * field uses the fallback listed with it.
	 */
	public static final Codec<MaterialRuntimeSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
			ResourceLocation.CODEC.optionalFieldOf("repair_item").forGetter(MaterialRuntimeSettings::repairItem),
			ResourceLocation.CODEC.optionalFieldOf("incorrect_blocks", DEFAULT.incorrectBlocks)
					.forGetter(MaterialRuntimeSettings::incorrectBlocks),
			ResourceLocation.CODEC.optionalFieldOf("base_block", DEFAULT.baseBlock)
					.forGetter(MaterialRuntimeSettings::baseBlock),
			ResourceLocation.CODEC.optionalFieldOf("block_set_type", DEFAULT.blockSetType)
					.forGetter(MaterialRuntimeSettings::blockSetType),
			ResourceLocation.CODEC.optionalFieldOf("armor_texture", DEFAULT.armorTexture)
					.forGetter(MaterialRuntimeSettings::armorTexture),
			Codec.STRING.optionalFieldOf("block_sound").forGetter(MaterialRuntimeSettings::blockSound),
			Codec.STRING.optionalFieldOf("map_color").forGetter(MaterialRuntimeSettings::mapColor),
			Codec.BOOL.optionalFieldOf("tinted_armor", false).forGetter(MaterialRuntimeSettings::tintedArmor),
			Codec.BOOL.optionalFieldOf("tinted", true).forGetter(MaterialRuntimeSettings::tinted)
	).apply(i, MaterialRuntimeSettings::new));
}
