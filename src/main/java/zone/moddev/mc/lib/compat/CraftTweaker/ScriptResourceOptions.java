/*
 * Immutable script options for a generated resource: display name, loot mode and a table
 * reference. named and drops return changed copies. find looks up the entry for the resource
 * itself, then the entry for its module, then DEFAULT.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

record ScriptResourceOptions(
	String displayName,
	String loot,
	String table
) {
	static final ScriptResourceOptions DEFAULT = new ScriptResourceOptions(
		"",
		"default",
		""
	);

	ScriptResourceOptions named(String name) {
		// isBlank rejects both "" and whitespace, so an explicit name is never empty, and label
		// can treat an empty name as "unset".
		if (name.isBlank()) {
			throw new IllegalArgumentException("Display name must not be blank");
		}
		return new ScriptResourceOptions(
			name,
			loot,
			table
		);
	}

	ScriptResourceOptions drops(String mode, String reference) {
		return new ScriptResourceOptions(
			displayName,
			mode,
			reference
		);
	}

	static String key(String kind, ResourceLocation id) {
		// The key for kind "block" and id "mmdlib:ore" is "block|mmdlib:ore".
		return kind + "|" + id;
	}

	static ScriptResourceOptions find(
		Map<String, ScriptResourceOptions> options,
		String kind,
		ResourceLocation id,
		String moduleKind,
		ResourceLocation module
	) {
		return options.getOrDefault(
			key(kind, id),
			options.getOrDefault(
				key(moduleKind, module),
				DEFAULT
			)
		);
	}

	String label(
		String fallback,
		String material
	) {
		// An empty name uses the fallback; otherwise every "__material__" is replaced, so
		// "__material__ Ore" with "Copper" becomes "Copper Ore".
		return displayName.isEmpty() ? fallback : displayName.replace("__material__", material);
	}
}
