/*
 * Holds the item and block resource locations marked as untinted, read once from the bundled
 * imported_assets.json when the class is initialized. The codec maps two optional JSON lists to
 * sets, and each defaults to empty. load opens the classpath resource, parses it with Gson and
 * decodes it through that codec into INSTANCE.
 */
package zone.moddev.mc.lib.client;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record StaticAssetRules(Set<ResourceLocation> untintedItems, Set<ResourceLocation> untintedBlocks) {
	/**
	 * Decoding keeps one copy of each repeated id in an unmodifiable set. Encoding writes a sorted
	 * list, so the output order is fixed.
	 */
	private static final Codec<Set<ResourceLocation>> IDS = ResourceLocation.CODEC.listOf()
	                                                                             .xmap(Set::copyOf, values -> values.stream().sorted().toList());
	public static final Codec<StaticAssetRules> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			IDS.optionalFieldOf("untinted_items", Set.of()).forGetter(StaticAssetRules::untintedItems),
			IDS.optionalFieldOf("untinted_blocks", Set.of()).forGetter(StaticAssetRules::untintedBlocks))
	                                                                                                .apply(instance, StaticAssetRules::new));

	/**
	 * Any parse or read failure thrown here surfaces as a class initialization error.
	 */
	public static final StaticAssetRules INSTANCE = load();

	private static StaticAssetRules load() {
		try {
			try (InputStream stream = StaticAssetRules.class.getResourceAsStream("/assets/mmdlib/imported_assets.json")) {
				// A missing resource is not an error; it yields empty rules.
				if (stream == null)
					return new StaticAssetRules(Set.of(), Set.of());
				try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
					// getOrThrow turns a decode error, such as a malformed id, into an exception.
					return CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow();
				}
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}
}
