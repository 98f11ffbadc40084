/*
 * Describes which parts a material gets, split into item, block and entity sections, plus a fluid
 * flag and a fluid module id. It converts to and from the flat MaterialParts form. Decoding
 * depends on a part snapshot: mapCodec takes its fallbacks from the snapshot's registry, and
 * MAP_CODEC binds the snapshot GLOBAL returns when this class initializes. parts() flattens the
 * sections, and fromParts splits them back by kind.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.MaterialExtensions;

public record MaterialSelection(
		Set<MaterialPart> items,
		Set<MaterialPart> blocks,
		Set<MaterialPart> entities,
		boolean hasFluid,
		Set<ResourceLocation> customItems,
		Set<ResourceLocation> customBlocks,
		ResourceLocation fluidModule) {
	/**
	 * Built from PartSelection's fixed sets, whereas defaults(snapshot) derives the sections from
	 * a registry.
	 */
	public static final MaterialSelection DEFAULT = new MaterialSelection(
			PartSelection.inAll(PartSelection.ITEMS), PartSelection.inAll(PartSelection.BLOCKS),
			PartSelection.inAll(PartSelection.ENTITIES), true);

	/**
	 * Bound once at class initialization; mapCodec builds a codec from an explicitly given
	 * snapshot instead.
	 */
	public static final MapCodec<MaterialSelection> MAP_CODEC = mapCodec(MaterialExtensions.GLOBAL.snapshot());

	public MaterialSelection {
		items = Set.copyOf(items);
		blocks = Set.copyOf(blocks);
		entities = Set.copyOf(entities);
		// fluidModule is the only component null-checked directly; the Set.copyOf calls throw on
		// null sets or elements.
		Objects.requireNonNull(fluidModule);
		customItems = Set.copyOf(customItems);
		customBlocks = Set.copyOf(customBlocks);
		// items may hold only ITEM parts, blocks only non-ITEM parts, and entities only parts that
		// need an entity. Because entities is checked only with needsEntity, an entity part also
		// appears legally in items or blocks.
		if (items.stream().anyMatch(p -> p.kind() != MaterialPart.Kind.ITEM)
				|| blocks.stream().anyMatch(p -> p.kind() == MaterialPart.Kind.ITEM)
				|| entities.stream().anyMatch(p -> !p.needsEntity()))
			throw new IllegalArgumentException("Part is in the wrong section");
	}

	public MaterialSelection(Set<MaterialPart> items, Set<MaterialPart> blocks, Set<MaterialPart> entities, boolean hasFluid) {
		// Convenience form with no custom items or blocks.
		this(items, blocks, entities, hasFluid, Set.of(), Set.of());
	}

	public MaterialSelection(Set<MaterialPart> items, Set<MaterialPart> blocks, Set<MaterialPart> entities, boolean hasFluid,
							 Set<ResourceLocation> customItems, Set<ResourceLocation> customBlocks) {
		// Fills in mmdlib:molten, the same fluid module the codec uses when the fluid field is
		// missing.
		this(
				items, blocks, entities, hasFluid, customItems, customBlocks,
				ResourceLocation.parse("mmdlib:molten"));
	}

	/** Defaults are resolved from the supplied snapshot. */
	public static MaterialSelection defaults(MaterialExtensions.Snapshot snapshot) {
		// Equals what mapCodec decodes from an empty map with the same snapshot: all three
		// sections use inAll over the registry, with the fluid on and the molten module.
		var registry = snapshot.parts();
		return new MaterialSelection(
				PartSelection.inAll(registry.items()), PartSelection.inAll(registry.blocks()),
				PartSelection.inAll(registry.entities()), true);
	}

	/** Defaults resolved from the global snapshot. */
	public static MaterialSelection currentDefaults() {
		return defaults(MaterialExtensions.GLOBAL.snapshot());
	}

	public static MapCodec<MaterialSelection> mapCodec(MaterialExtensions.Snapshot snapshot) {
		var registry = snapshot.parts();
		// customItems and customBlocks have no field here, so decoding always yields empty custom
		// sets.
		return RecordCodecBuilder.mapCodec(i -> i.group(
				PartSelection.codec(registry.items()).optionalFieldOf("items", PartSelection.inAll(registry.items())).forGetter(MaterialSelection::items),
				PartSelection.codec(registry.blocks()).optionalFieldOf("blocks", PartSelection.inAll(registry.blocks())).forGetter(MaterialSelection::blocks),
				PartSelection.codec(registry.entities()).optionalFieldOf("entities", PartSelection.inAll(registry.entities())).forGetter(MaterialSelection::entities),
				Codec.BOOL.optionalFieldOf("has_fluid", true).forGetter(MaterialSelection::hasFluid),
				ResourceLocation.CODEC.optionalFieldOf("fluid", ResourceLocation.parse("mmdlib:molten")).forGetter(MaterialSelection::fluidModule)
		).apply(i, (items, blocks, entities, fluid, module) ->
				new MaterialSelection(items, blocks, entities, fluid, Set.of(), Set.of(), module)));
	}

	public MaterialParts parts() {
		var parts = new HashSet<MaterialPart>();
		parts.addAll(items);
		parts.addAll(blocks);
		// The entities set only filters; nothing is added from it. A part that needs an entity,
		// listed in blocks but not in entities, is dropped; one listed in both is kept.
		parts.removeIf(part -> part.needsEntity() && !entities.contains(part));
		return new MaterialParts(parts, hasFluid);
	}

	/**
	 * Every non-ITEM part goes to blocks, and every part that needs an entity is also put in
	 * entities, so calling parts() on the result gives back the same parts and hasFluid.
	 */
	public static MaterialSelection fromParts(MaterialParts selection) {
		var items = new HashSet<MaterialPart>();
		var blocks = new HashSet<MaterialPart>();
		for (MaterialPart p : selection.parts())
			(p.kind() == MaterialPart.Kind.ITEM ? items : blocks).add(p);
		var entities = selection.parts().stream().filter(MaterialPart::needsEntity).collect(Collectors.toUnmodifiableSet());
		return new MaterialSelection(items, blocks, entities, selection.hasFluid());
	}

}
