/*
 * Parses and writes selections of material parts for one section, where each section's universe is
 * a fixed set built once from the bundled module catalog. An expression is whitespace-separated
 * tokens: a part name, the word all, or either of these prefixed with ! to exclude. The codec
 * decodes through parse and encodes through write, which folds a full set back into all.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import zone.moddev.mc.lib.common.modules.ModuleCatalog;

public final class PartSelection {
	private PartSelection() {
	}

	/**
	 * The bundled part universes for item, block, and entity sections.
	 * Selection expressions are validated against these sets.
	 */
	public static final Set<MaterialPart> ITEMS = scope(true, false);
	/**
	 * Parts whose kind is not ITEM. Neither this set nor ITEMS looks at needsEntity, so every
	 * catalog part lands in exactly one of the two.
	 */
	public static final Set<MaterialPart> BLOCKS = scope(false, false);
	/**
	 * Chosen only by needsEntity, whatever the part's kind.
	 */
	public static final Set<MaterialPart> ENTITIES = scope(true, true);

	/**
	 * The subset that a bare all token selects; it is empty when no part is marked inAll.
	 */
	public static Set<MaterialPart> inAll(Set<MaterialPart> parts) {
		return parts.stream().filter(MaterialPart::inAll).collect(Collectors.toUnmodifiableSet());
	}

	private static Set<MaterialPart> scope(boolean items, boolean entities) {
		var parts = new HashSet<MaterialPart>();
		for (var part : ModuleCatalog.bundled().parts().entries().values()) {
			if (entities ? part.needsEntity() : (part.kind() == MaterialPart.Kind.ITEM) == items) {
				parts.add(part);
			}
		}
		return Set.copyOf(parts);
	}

	public static Set<MaterialPart> parse(String expression, Set<MaterialPart> available) {
		var included = new HashSet<MaterialPart>();
		var excluded = new HashSet<MaterialPart>();
		// A blank expression selects nothing and checks no names.
		if (expression.isBlank()) {
			return Set.of();
		}
		for (var token : expression.strip().split("\\s+")) {
			var negate = token.startsWith("!");
			var name = negate ? token.substring(1) : token;
			// Exclusions are gathered apart and subtracted at the end, so token order does not
			// matter: "!p all" and "all !p" both give the all parts minus p.
			var target = negate ? excluded : included;
			if (name.equals("all")) {
				// "all" covers the parts marked for it; "!all" excludes every available part.
				target.addAll(negate ? available : inAll(available));
				continue;
			}
			// Names resolve only against this section's parts. A failed lookup throws
			// IllegalArgumentException with the lookup's error, which the codec turns into a
			// decode error.
			var part = new PartRegistry(available).resolve(name).getOrThrow(IllegalArgumentException::new);
			if (!available.contains(part)) {
				throw new IllegalArgumentException("Part '" + name + "' does not belong to this section");
			}
			target.add(part);
		}
		included.removeAll(excluded);
		// Duplicate tokens have already collapsed in the sets; the result is immutable.
		return Set.copyOf(included);
	}

	public static Codec<Set<MaterialPart>> codec(Set<MaterialPart> available) {
		// Accepts either one space-separated string or a list of tokens.
		var expression = Codec.withAlternative(Codec.STRING, Codec.STRING.listOf(),
				tokens -> String.join(" ", tokens));
		// Decoding catches parse failures and returns DataResult errors instead of exceptions.
		// Encoding rejects any part outside available.
		return expression.flatXmap(value -> {
			try {
				return DataResult.success(parse(value, available));
			} catch (IllegalArgumentException ex) {
				return DataResult.error(ex::getMessage);
			}
		}, values -> {
			if (!available.containsAll(values)) {
				return DataResult.error(() -> "Selection contains a part from another section");
			}
			return DataResult.success(write(values, inAll(available)));
		});
	}

	private static String write(Set<MaterialPart> values, Set<MaterialPart> all) {
		// With all = {a, b}, values {a, b, c} write "all c" and values {a} write just "a". An
		// empty all set never folds.
		var whole = !all.isEmpty() && values.containsAll(all);
		// The remaining names follow MaterialPart's own ordering, so output is stable.
		var names = values.stream()
				.filter(part -> !whole || !all.contains(part))
				.sorted()
				.map(MaterialPart::id);
		return whole ? Stream.concat(Stream.of("all"), names).collect(Collectors.joining(" "))
				: names.collect(Collectors.joining(" "));
	}
}
