/*
 * Parses a selection that mixes built-in parts with custom type ids by first turning every token
 * into a ResourceLocation. Built-in names map to their part's template id, and anything else is
 * read as an id. After exclusions are removed, ids matching a standard part's template id turn
 * back into parts and the rest stay custom. The codec writes the reverse, folding a full set into
 * all.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

/**
 * A selection of standard parts and custom type ids, parsed from an expression of type
 * names, {@code all} and {@code !}-negated tokens.
 */
public record TypeSelection(Set<MaterialPart> standard, Set<ResourceLocation> custom) {
	public TypeSelection {
		standard = Set.copyOf(standard);
		custom = Set.copyOf(custom);
	}

	public static TypeSelection parse(String expression, Set<MaterialPart> standard,
	                                  Set<ResourceLocation> custom) {
		var included = new HashSet<ResourceLocation>();
		var excluded = new HashSet<ResourceLocation>();
		// The full universe, used both to validate tokens and for !all.
		var every = new HashSet<ResourceLocation>(custom);
		standard.forEach(part -> every.add(part.templateId()));
		// "all" covers custom types and the standard parts marked for it; "!all" excludes every type.
		var all = new HashSet<ResourceLocation>(custom);
		PartSelection.inAll(standard).forEach(part -> all.add(part.templateId()));
		if (!expression.isBlank()) {
			for (var token : expression.strip().split("\\s+")) {
				var negate = token.startsWith("!");
				var name = negate ? token.substring(1) : token;
				var target = negate ? excluded : included;
				if (name.equals("all")) {
					target.addAll(negate ? every : all);
					continue;
				}
				// Built-in names win; a failed lookup falls back to reading the token as an id.
				Optional<MaterialPart> builtIn = new PartRegistry(standard).resolve(name).result();
				ResourceLocation id;
				if (builtIn.isPresent()) {
					id = builtIn.get().templateId();
				} else {
					// A bare name gets the mmdlib namespace, so gear becomes mmdlib:gear. A
					// malformed id makes tryParse return null.
					id = ResourceLocation.tryParse(name.contains(":") ? name : "mmdlib:" + name);
					if (id == null) {
						throw new IllegalArgumentException("Invalid type ID: " + name);
					}
				}
				// Built-in template ids count as known, so a fully written template id is also
				// accepted.
				if (!every.contains(id)) {
					throw new IllegalArgumentException("Unknown type or wrong section: " + name);
				}
				target.add(id);
			}
		}
		included.removeAll(excluded);
		// Ids that are some standard part's template id move back into parts; whatever remains is
		// custom.
		var builtins = new HashSet<MaterialPart>();
		for (var part : standard) {
			if (included.remove(part.templateId())) {
				builtins.add(part);
			}
		}
		return new TypeSelection(builtins, included);
	}

	public static Codec<TypeSelection> codec(Set<MaterialPart> standard, Set<ResourceLocation> custom) {
		var expressions = Codec.withAlternative(Codec.STRING, Codec.STRING.listOf(),
				values -> String.join(" ", values));
		return expressions.flatXmap(value -> {
			try {
				return DataResult.success(parse(value, standard, custom));
			} catch (IllegalArgumentException ex) {
				return DataResult.error(ex::getMessage);
			}
		}, selection -> {
			if (!standard.containsAll(selection.standard) || !custom.containsAll(selection.custom)) {
				return DataResult.error(() -> "Selection references unknown types");
			}
			var all = PartSelection.inAll(standard);
			// Folding into all needs the full custom set, every inAll part, and a non-empty all
			// set. For example, with every custom id plus standard parts {p, q}, where only p is
			// inAll, the output is "all" followed by q's id.
			var whole = selection.custom.equals(custom) && selection.standard.containsAll(all)
					&& (!all.isEmpty() || !custom.isEmpty());
			var names = new TreeSet<String>();
			selection.standard.stream().filter(part -> !whole || !all.contains(part))
					.forEach(part -> names.add(part.id()));
			if (!whole) selection.custom.forEach(id -> names.add(id.toString()));
			var listed = String.join(" ", names);
			// Names are sorted as strings; a whole selection with nothing extra writes just all.
			return DataResult.success(!whole ? listed : listed.isEmpty() ? "all" : "all " + listed);
		});
	}
}
