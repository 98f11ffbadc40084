/*
 * A material's chosen parts and whether it has a fluid, with the parts held as an immutable set.
 * forRegistry binds part names to one registry and rejects lists whose names collapse to the same
 * part. CODEC binds to the bundled catalog.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import zone.moddev.mc.lib.common.modules.ModuleCatalog;

/** Static content packaged into one material. */
public record MaterialParts(Set<MaterialPart> parts, boolean hasFluid) {
	/**
	 * The default takes every bundled part as filtered by PartSelection.inAll, and it has a fluid.
	 */
	public static final MaterialParts DEFAULT = new MaterialParts(
			PartSelection.inAll(Set.copyOf(ModuleCatalog.bundled().parts().entries().values())), true);

	/**
	 * Set.copyOf makes the set immutable and throws on a null set or null elements.
	 */
	public MaterialParts {
		parts = Set.copyOf(parts);
	}

	public static Codec<MaterialParts> forRegistry(PartRegistry registry) {
		var parts = registry.codec().listOf().comapFlatMap(
				values -> {
					// Aliases resolve to the same part. For example, a name and its alias give a
					// two-element list but a one-element set, so the size check rejects them.
					// Encoding sorts the parts so the output order is stable.
					var unique = Set.copyOf(values);
					return unique.size() == values.size()
							? DataResult.success(unique)
							: DataResult.error(() -> "Duplicate material part (including aliases)");
				},
				values -> values.stream().sorted().toList());
		return RecordCodecBuilder.create(i -> i.group(
				parts.optionalFieldOf("parts", PartSelection.inAll(Set.copyOf(registry.entries().values()))).forGetter(MaterialParts::parts),
				Codec.BOOL.optionalFieldOf("has_fluid", true).forGetter(MaterialParts::hasFluid)
		).apply(i, MaterialParts::new));
	}

	public static final Codec<MaterialParts> CODEC = forRegistry(ModuleCatalog.bundled().parts());
}
