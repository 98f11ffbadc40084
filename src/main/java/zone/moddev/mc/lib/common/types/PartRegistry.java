/*
 * Indexes part templates by template id and by alias, so names in data resolve to parts. The
 * constructor builds both maps and rejects duplicate ids, aliases in a foreign namespace and alias
 * collisions. resolve and the decoding side of codec read the alias-aware map; entries, items,
 * blocks, entities and encoding read the id map.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/** Immutable catalog of part templates. */
public final class PartRegistry {
	private final Map<ResourceLocation, MaterialPart> entries;
	/**
	 * Template ids plus every alias id, each mapped to its part.
	 */
	private final Map<ResourceLocation, MaterialPart> names;

	public PartRegistry(Collection<MaterialPart> parts) {
		var entries = new LinkedHashMap<ResourceLocation, MaterialPart>();
		for (var part : parts)
			if (entries.putIfAbsent(part.templateId(), part) != null)
				throw new IllegalArgumentException("Duplicate material part: " + part);
		// Seeding with the template ids first means an alias equal to any template id is reported
		// as a conflict.
		var names = new HashMap<>(entries);
		for (var part : parts)
			for (String alias : part.metadata().aliases()) {
				// A bare alias takes the part's namespace; for example, "plate" on a part in
				// namespace x becomes x:plate.
				var id = alias.contains(":") ? ResourceLocation.parse(alias)
						: ResourceLocation.fromNamespaceAndPath(part.templateId().getNamespace(), alias);
				if (!id.getNamespace().equals(part.templateId().getNamespace()))
					throw new IllegalArgumentException("Part alias must use its module namespace: " + alias);
				if (names.putIfAbsent(id, part) != null)
					throw new IllegalArgumentException("Conflicting material part alias: " + id);
			}

		// Map.copyOf does not keep the LinkedHashMap's insertion order, so the iteration order of
		// entries() is unspecified.
		this.entries = Map.copyOf(entries);
		this.names = Map.copyOf(names);
	}

	public Map<ResourceLocation, MaterialPart> entries() {
		return entries;
	}
	public DataResult<MaterialPart> resolve(String name) {
		// A name without a namespace is looked up under mmdlib, so bare names only reach mmdlib
		// parts. A malformed id makes tryParse return null, which is reported as an unknown part.
		var id = ResourceLocation.tryParse(name.contains(":") ? name : "mmdlib:" + name);
		var part = id == null ? null : names.get(id);
		return part == null ? DataResult.error(() -> "Unknown material part: " + name) : DataResult.success(part);
	}
	public Set<MaterialPart> items() { return scope(true, false); }
	public Set<MaterialPart> blocks() { return scope(false, false); }
	public Set<MaterialPart> entities() { return scope(true, true); }

	private Set<MaterialPart> scope(boolean items, boolean entities) {
		return entries.values().stream()
				.filter(p -> entities ? p.needsEntity() : p.kind() == MaterialPart.Kind.ITEM == items)
				.collect(Collectors.toUnmodifiableSet());
	}

	public Codec<MaterialPart> codec() {
		return Codec.STRING.flatXmap(this::resolve,
				part -> entries.containsKey(part.templateId()) ? DataResult.success(part.id())
						: DataResult.error(() -> "Unknown material part: " + part));
	}
}
