/*
 * Holds decoded item, block and fluid modules keyed by resource id. A catalog can come from three
 * sources: the bundled JSON resources listed in a manifest, a pack directory on disk, or direct
 * construction. All file reading goes through `read`, which attaches the source name to decode
 * errors. Once built, the catalog can produce a `PartRegistry` from its item and block modules, or
 * pass every module to a `MaterialExtensions` instance for registration.
 */
package zone.moddev.mc.lib.common.modules;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.types.MaterialPart;
import zone.moddev.mc.lib.common.types.PartRegistry;

/** Immutable set of data module definitions. */
public record ModuleCatalog(Map<ResourceLocation, DataModules.Item> items,
                            Map<ResourceLocation, DataModules.Block> blocks,
                            Map<ResourceLocation, DataModules.Fluid> fluids) {
    /**
     * `Map.copyOf` gives unmodifiable copies and throws on null keys or values. Its iteration
     * order is unspecified, so the insertion order of the loaders' `LinkedHashMap`s does not carry
     * through to `parts` or `install`.
     */
    public ModuleCatalog {
        items = Map.copyOf(items);
        blocks = Map.copyOf(blocks);
        fluids = Map.copyOf(fluids);
    }

    /**
     * Items are added before blocks. Fluids are skipped because their modules have no part
     * definition.
     */
    public PartRegistry parts() {
        var result = new ArrayList<MaterialPart>();
        items.forEach((id, module) -> result.add(module.definition(id)));
        blocks.forEach((id, module) -> result.add(module.definition(id)));
        return new PartRegistry(result);
    }

    /** Built-in definitions, read lazily from Java resources on first use. */
    public static ModuleCatalog bundled() {
        // The holder class is initialised on the first call, so the resources are read once and
        // the JVM serialises that read across threads. If loading throws, that first call fails
        // with an initializer error, and later calls fail because the class cannot be initialised.
        return Bundled.VALUE;
    }

    private static final class Bundled {
        private static final ModuleCatalog VALUE = loadBundled();
    }

    @SuppressWarnings("deprecation")
    private static ModuleCatalog loadBundled() {
        var items = new LinkedHashMap<ResourceLocation, DataModules.Item>();
        var blocks = new LinkedHashMap<ResourceLocation, DataModules.Block>();
        var fluids = new LinkedHashMap<ResourceLocation, DataModules.Fluid>();
        // The manifest is a JSON object mapping "items", "blocks" and "fluids" to lists of names.
        // A missing key means an empty list. A parse failure throws from `getOrThrow`, and an
        // `IOException` from the stream becomes an `UncheckedIOException`.
        try (var stream = ModuleCatalog.class.getResourceAsStream("/data/mmdlib/modules.json")) {
            if (stream == null) throw new IllegalStateException("Missing bundled module manifest");
            Map<String, List<String>> manifest = Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                .parse(JsonOps.INSTANCE, JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))).getOrThrow();
            // Each bundled module gets the `mmdlib` namespace. A name "ingot" under items becomes
            // id `mmdlib:ingot`, read from `/data/mmdlib/item/ingot.json`. A name repeated in one
            // list re-reads the file and keeps the last put.
            for (var name : manifest.getOrDefault("items", List.of())) {
                items.put(ResourceLocation.fromNamespaceAndPath("mmdlib", name),
                    resource("item/" + name, DataModules.Item.CODEC));
            }
            for (var name : manifest.getOrDefault("blocks", List.of())) {
                blocks.put(ResourceLocation.fromNamespaceAndPath("mmdlib", name),
                    resource("block/" + name, DataModules.Block.CODEC));
            }
            for (var name : manifest.getOrDefault("fluids", List.of())) {
                fluids.put(ResourceLocation.fromNamespaceAndPath("mmdlib", name),
                    resource("fluid/" + name, DataModules.Fluid.CODEC));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return new ModuleCatalog(items, blocks, fluids);
    }

    @SuppressWarnings("deprecation")
    private static <T> T resource(String path, Codec<T> codec) {
        var file = "/data/mmdlib/" + path + ".json";
        var stream = ModuleCatalog.class.getResourceAsStream(file);
        // A manifest entry without a matching resource stops loading with the expected path in the
        // message.
        if (stream == null) throw new IllegalStateException("Missing built-in module: " + file);
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return read(file, reader, codec);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static <T> T read(String source, Reader reader, Codec<T> codec) {
        // Both JSON syntax errors and codec failures are runtime exceptions, so both are rethrown
        // with the file name prefixed and the original kept as the cause.
        try {
            return codec.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow();
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException(source + ": " + ex.getMessage(), ex);
        }
    }

    /** Loads module files from the data directory of a pack on disk. */
    public static ModuleCatalog load(Path packRoot) throws IOException {
        var items = new LinkedHashMap<ResourceLocation, DataModules.Item>();
        var blocks = new LinkedHashMap<ResourceLocation, DataModules.Block>();
        var fluids = new LinkedHashMap<ResourceLocation, DataModules.Fluid>();
        var data = packRoot.resolve("data");
        // A pack without a `data` directory is treated as having no modules rather than as an
        // error.
        if (!Files.exists(data)) return new ModuleCatalog(items, blocks, fluids);

        try (var namespaces = Files.list(data)) {
            // Each subdirectory name becomes a namespace. Sorting fixes the read order, and
            // modules are looked for only in that namespace's `item`, `block` and `fluid`
            // subfolders.
            for (var ns : namespaces.filter(Files::isDirectory).sorted().toList()) {
                var name = ns.getFileName().toString();
                loadSection(ns.resolve("item"), name, DataModules.Item.CODEC, items);
                loadSection(ns.resolve("block"), name, DataModules.Block.CODEC, blocks);
                loadSection(ns.resolve("fluid"), name, DataModules.Fluid.CODEC, fluids);
            }
        }
        return new ModuleCatalog(items, blocks, fluids);
    }

    private static <T> void loadSection(Path directory, String namespace, Codec<T> codec,
                                        Map<ResourceLocation, T> result) throws IOException {
        if (!Files.exists(directory)) return;
        try (var files = Files.walk(directory)) {
            for (var file : files.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                // The id path is the file's path below the section directory minus ".json".
                // Backslashes are turned into slashes so ids match across platforms. For example,
                // `data/mymod/block/ores/tin.json` becomes `mymod:ores/tin` in the block map.
                var path = directory.relativize(file).toString().replace('\\', '/');
                var id = ResourceLocation.fromNamespaceAndPath(namespace, path.substring(0, path.length() - ".json".length()));
                try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    result.put(id, read(file.toString(), reader, codec));
                }
            }
        }
    }

    /** Installs all modules without replacing existing registrations. */
    public void install(MaterialExtensions extensions) {
        install(extensions, false);
    }

    public void install(MaterialExtensions extensions, boolean replaceExisting) {
        // Items register first, then blocks, then fluids. Within each kind the order follows the
        // copied maps. The `replaceExisting` flag is passed unchanged to every registration.
        items.forEach((id, value) -> extensions.registerItemModule(id, value, replaceExisting));
        blocks.forEach((id, value) -> extensions.registerBlockModule(id, value, replaceExisting));
        fluids.forEach((id, value) -> extensions.registerFluidModule(id, value, replaceExisting));
    }
}
