/*
 * Loads definition folders from several source roots and turns them into registered modules, event
 * extensions, materials, standalone content, sounds, sound types and creative tabs. Loading runs
 * in two parallel passes: the first passes over extension folders, whose extensions are loaded
 * into the API before anything else; the second passes over every other section. Each root is
 * walked into a Batch of ID-sorted maps, and the batches are merged in a fixed order, so a
 * repeated ID fails whichever root it comes from. Modules are registered first, then code-supplied
 * definition sources are loaded, then materials and standalone blocks, items and fluids are
 * resolved against one shared table of claimed registry IDs. The result is a Loaded record whose
 * maps are unmodifiable and sorted by ID.
 */
package zone.moddev.mc.lib.common.loading;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.codecs.EventExtension;
import zone.moddev.mc.lib.common.factories.MaterialFactory;
import zone.moddev.mc.lib.common.modules.DataModules;
import zone.moddev.mc.lib.common.modules.ModuleCatalog;
import zone.moddev.mc.lib.common.types.CreativeTabDefinition;
import zone.moddev.mc.lib.common.types.SoundDefinition;
import zone.moddev.mc.lib.common.types.SoundTypeDefinition;
import zone.moddev.mc.lib.common.types.StandaloneBlock;
import zone.moddev.mc.lib.common.types.StandaloneFluid;
import zone.moddev.mc.lib.common.types.StandaloneItem;

/** Loads a JSON (and XML creative tab) definition folder layout into registered modules and extensions. */
public final class DefinitionLoader {
    /**
     * Folder names under each root, one per section, resolved relative to the root; the creative
     * tab folder also accepts .xml files beside .json.
     */
    private static final String STANDALONE_BLOCKS = "standalone/block";
    private static final String STANDALONE_ITEMS = "standalone/item";
    private static final String STANDALONE_FLUIDS = "standalone/fluid";
    private static final String SOUNDS = "sound";
    private static final String SOUND_TYPES = "sound_type";
    private static final String CREATIVE_TABS = "creative_tab";

    private DefinitionLoader() { }

    /**
     * One folder tree of definitions whose IDs all take the given namespace; the class loader
     * travels with each decoded value so extensions are loaded through the loader of the root that
     * defined them.
     */
    public record SourceRoot(String namespace, Path root, ClassLoader classLoader) {
        public SourceRoot {
            // Builds a throwaway ResourceLocation only to check the namespace; an invalid
            // namespace makes this throw, so a SourceRoot can't exist with one, and the built
            // value is discarded.
            ResourceLocation.fromNamespaceAndPath(namespace, "validate");
            Objects.requireNonNull(root);
            Objects.requireNonNull(classLoader);
        }
    }

    /**
     * Everything load produced, keyed by resource ID; modules holds the file-defined item, block
     * and fluid modules, while the sound, sound type and creative tab maps also hold entries from
     * code definition sources.
     */
    public record Loaded(
        ModuleCatalog modules,
        Map<ResourceLocation, EventExtension> extensions,
        Map<ResourceLocation, MaterialFactory.Result> materials,
        Map<ResourceLocation, MaterialFactory.Result> standalone,
        Map<ResourceLocation, MaterialFactory.Result> standaloneItems,
        Map<ResourceLocation, SoundDefinition> sounds,
        Map<ResourceLocation, SoundTypeDefinition> soundTypes,
        Map<ResourceLocation, CreativeTabDefinition> creativeTabs,
        Map<ResourceLocation, MaterialFactory.Result> standaloneFluids
    ) {
        /**
         * Each map is copied into a TreeMap wrapped unmodifiable, so iteration is in ID order
         * whatever map type the caller passed and later changes to the caller's map don't show
         * through; modules is stored as given.
         */
        public Loaded {
            extensions = immutableSorted(extensions);
            materials = immutableSorted(materials);
            standalone = immutableSorted(standalone);
            standaloneItems = immutableSorted(standaloneItems);
            sounds = immutableSorted(sounds);
            soundTypes = immutableSorted(soundTypes);
            creativeTabs = immutableSorted(creativeTabs);
            standaloneFluids = immutableSorted(standaloneFluids);
        }

        /**
         * Shorter constructors fill the trailing maps with empty ones: the four-argument form
         * chains to five, five to eight, and eight to the canonical constructor, which still sorts
         * and wraps every map.
         */
        public Loaded(
            ModuleCatalog modules,
            Map<ResourceLocation, EventExtension> extensions,
            Map<ResourceLocation, MaterialFactory.Result> materials,
            Map<ResourceLocation, MaterialFactory.Result> standalone,
            Map<ResourceLocation, MaterialFactory.Result> standaloneItems,
            Map<ResourceLocation, SoundDefinition> sounds,
            Map<ResourceLocation, SoundTypeDefinition> soundTypes,
            Map<ResourceLocation, CreativeTabDefinition> creativeTabs
        ) {
            this(
                modules,
                extensions,
                materials,
                standalone,
                standaloneItems,
                sounds,
                soundTypes,
                creativeTabs,
                Map.of()
            );
        }

        public Loaded(
            ModuleCatalog modules,
            Map<ResourceLocation, EventExtension> extensions,
            Map<ResourceLocation, MaterialFactory.Result> materials,
            Map<ResourceLocation, MaterialFactory.Result> standalone,
            Map<ResourceLocation, MaterialFactory.Result> standaloneItems
        ) {
            this(
                modules,
                extensions,
                materials,
                standalone,
                standaloneItems,
                Map.of(),
                Map.of(),
                Map.of()
            );
        }

        public Loaded(
            ModuleCatalog modules,
            Map<ResourceLocation, EventExtension> extensions,
            Map<ResourceLocation, MaterialFactory.Result> materials,
            Map<ResourceLocation, MaterialFactory.Result> standalone
        ) {
            this(modules, extensions, materials, standalone, Map.of());
        }
    }

    /**
     * A decoded value kept with the file it came from, used in duplicate and error messages, and
     * the class loader of its root.
     */
    private record Located<T>(Path path, T value, ClassLoader classLoader) {
    }

    /**
     * Accumulates one discovery pass per section; TreeMaps keep each section ordered by ID so
     * later registration order is the same on every run.
     */
    private static final class Batch {
        final Map<ResourceLocation, Located<DataModules.Item>> items = new TreeMap<>();
        final Map<ResourceLocation, Located<DataModules.Block>> blocks = new TreeMap<>();
        final Map<ResourceLocation, Located<DataModules.Fluid>> fluids = new TreeMap<>();
        final Map<ResourceLocation, Located<EventExtension>> extensions = new TreeMap<>();
        final Map<ResourceLocation, Located<Path>> materials = new TreeMap<>();
        final Map<ResourceLocation, Located<StandaloneBlock>> standalone = new TreeMap<>();
        final Map<ResourceLocation, Located<StandaloneItem>> standaloneItems = new TreeMap<>();
        final Map<ResourceLocation, Located<StandaloneFluid>> standaloneFluids = new TreeMap<>();
        final Map<ResourceLocation, Located<SoundDefinition>> sounds = new TreeMap<>();
        final Map<ResourceLocation, Located<SoundTypeDefinition>> soundTypes = new TreeMap<>();
        final Map<ResourceLocation, Located<CreativeTabDefinition>> creativeTabs = new TreeMap<>();

        /**
         * Merges section by section through add, so an ID present in both batches throws and names
         * both files; the map already present keeps its entries.
         */
        void merge(Batch other) {
            mergeInto(items, other.items);
            mergeInto(blocks, other.blocks);
            mergeInto(fluids, other.fluids);
            mergeInto(extensions, other.extensions);
            mergeInto(materials, other.materials);
            mergeInto(standalone, other.standalone);
            mergeInto(standaloneItems, other.standaloneItems);
            mergeInto(standaloneFluids, other.standaloneFluids);
            mergeInto(sounds, other.sounds);
            mergeInto(soundTypes, other.soundTypes);
            mergeInto(creativeTabs, other.creativeTabs);
        }
    }

    /** Loads all sources deterministically, in parallel, and registers them once. */
    public static Loaded load(
        List<SourceRoot> sources,
        MaterialExtensions api,
        Predicate<String> installed
    ) {
        // Sources are sorted by namespace, then root path text, so merging and every "earlier
        // definition" in a duplicate message follow the same order whatever order the caller gave.
        Objects.requireNonNull(api);
        Objects.requireNonNull(installed);
        var ordered = sources.stream()
            .sorted(Comparator.comparing(SourceRoot::namespace).thenComparing(source -> source.root().toString()))
            .toList();
        // Extension classes must be complete before module section decoders run.
        var all = new Batch();
        // The parallel stream only runs discover concurrently; toList keeps encounter order, so
        // the batches merge in sorted source order.
        ordered.parallelStream()
            .map(source -> discover(source, List.of("extension")))
            .toList()
            .forEach(all::merge);
        // Extensions are loaded in ID order; the file path is passed as the third argument.
        all.extensions.forEach((id, source) -> api.events()
            .loadExtension(source.value(), source.classLoader(), source.path().toString()));

        // The second pass decodes every other section; material files are only located here and
        // are read later by MaterialFactory.
        ordered.parallelStream()
            .map(
                source -> discover(
                    source,
                    List.of(
                        "block",
                        "item",
                        "fluid",
                        "material",
                        STANDALONE_BLOCKS,
                        STANDALONE_ITEMS,
                        STANDALONE_FLUIDS,
                        SOUNDS,
                        SOUND_TYPES,
                        CREATIVE_TABS
                    )
                )
            )
            .toList()
            .forEach(all::merge);
        // Item, block and fluid modules are registered before any material or
        // standalone definition is resolved against them.
        all.items.forEach((id, source) -> install(source, () -> api.registerItemModule(id, source.value())));
        // Registration errors are rethrown by install with the module file path in front of the
        // message.
        all.blocks.forEach((id, source) -> install(source, () -> api.registerBlockModule(id, source.value())));
        all.fluids.forEach((id, source) -> install(source, () -> api.registerFluidModule(id, source.value())));
        // These calls receive only the file-defined tabs, sounds and sound types; entries from
        // code definition sources are added only to the returned Loaded maps through merge.
        api.creativeTabFiles(values(all.creativeTabs));
        api.soundFiles(values(all.sounds));
        api.soundTypeFiles(values(all.soundTypes));
        // Definitions from code sources, keyed by origin in source order; a repeated origin is rejected.
        var sourced = new LinkedHashMap<String, MaterialExtensions.Definitions>();
        // Each source's load runs with the API after modules are registered; a null result fails
        // with the origin text as its message.
        for (var source : api.definitionSources()) {
            var origin = "definition source '" + source.name() + "'";
            // The key is built from the source name, so two sources with the same name collide
            // here even if their definitions differ.
            if (sourced.put(origin, Objects.requireNonNull(source.source().load(api), origin)) != null) {
                throw new IllegalArgumentException("Duplicate " + origin);
            }
        }
        // concreteIds maps a registry name such as "item" to the IDs claimed so far and who
        // claimed them, shared by materials and all standalone kinds; materialOrigins records
        // which file or source defined each material ID.
        var factory = new MaterialFactory(api, installed);
        var materials = new TreeMap<ResourceLocation, MaterialFactory.Result>();
        var concreteIds = new HashMap<String, Map<ResourceLocation, Object>>();
        var materialOrigins = new HashMap<ResourceLocation, Object>();
        // File materials resolve in ID order; a read failure becomes an UncheckedIOException
        // naming the file, and concrete ID and event binding checks run before the result is
        // stored.
        all.materials.forEach((id, source) -> {
            try {
                var result = factory.load(id, source.path());
                validateConcreteIds(result, source.path(), concreteIds);
                validateBindings(result, source.path(), api);
                materials.put(id, result);
                materialOrigins.put(id, source.path());
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot read material " + source.path(), exception);
            }
        });
        // Code-defined materials follow all file materials, sources in the order they were listed
        // and materials in each source's own order.
        for (var entry : sourced.entrySet()) {
            var origin = entry.getKey();
            for (var material : entry.getValue().materials()) {
                // A code-defined material must carry a name, since that name becomes its map key.
                var id = material.name().orElseThrow(
                    () -> new IllegalArgumentException(origin + ": unnamed material")
                );
                // The origin is claimed before the material is created, so a clash with a file
                // material (recorded as a Path) or an earlier source reports both, for example
                // "Duplicate material ns:x: <path> and definition source 'a'".
                var previous = materialOrigins.putIfAbsent(id, origin);
                if (previous != null) {
                    throw new IllegalArgumentException(
                        "Duplicate material " + id + ": " + previous + " and " + origin
                    );
                }
                MaterialFactory.Result result;
                try {
                    // Only creation errors get the origin prefix here; the ID checks below build
                    // their own messages that name the origin.
                    result = factory.create(material);
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException(origin + ": " + exception.getMessage(), exception);
                }
                validateConcreteIds(result, origin, concreteIds);
                validateBindings(result, origin, api);
                materials.put(id, result);
            }
        }
        // File-defined standalone blocks resolve in ID order; any runtime error inside the block
        // is rethrown by install with the file path prefixed.
        var standalone = new TreeMap<ResourceLocation, MaterialFactory.Result>();
        all.standalone.forEach((id, source) -> install(source, () -> {
            var module = api.blockModule(source.value().module());
            // A block whose module requires a mod the installed predicate rejects is skipped:
            // nothing is stored and none of its IDs are claimed, so a later definition with that
            // ID is not treated as a duplicate.
            if (module.requiredMod().isPresent() && !installed.test(module.requiredMod().get())) {
                return;
            }
            var result = source.value().resolve(id, module);
            validateConcreteIds(result, source.path(), concreteIds);
            // Every resolved block's event bindings are checked by the event API; a failure
            // surfaces with the file path from install.
            result.content().blocks().values().forEach(block -> api.events().validate(block.events()));
            standalone.put(id, result);
        }));
        for (var entry : sourced.entrySet()) {
            var origin = entry.getKey();
            // Copying into a TreeMap processes each source's blocks in ID order whatever map it
            // returned.
            new TreeMap<>(entry.getValue().standaloneBlocks()).forEach((id, definition) -> {
                // The check covers only standalone blocks already stored; a clash with a
                // material's blocks is caught by validateConcreteIds instead.
                if (standalone.containsKey(id)) {
                    throw new IllegalArgumentException(
                        "Duplicate standalone block " + id + ": " + origin + " and an earlier definition"
                    );
                }
                // Failures are rethrown with origin and ID prefixed, for example "definition
                // source 'a': ns:lamp: <cause>".
                try {
                    var module = api.blockModule(definition.module());
                    if (module.requiredMod().isPresent()
                        && !installed.test(module.requiredMod().get())) {
                        return;
                    }
                    var result = definition.resolve(id, module);
                    validateConcreteIds(result, origin, concreteIds);
                    result.content().blocks().values()
                        .forEach(block -> api.events().validate(block.events()));
                    standalone.put(id, result);
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException(
                        origin + ": " + id + ": " + exception.getMessage(),
                        exception
                    );
                }
            });
        }
        // Standalone items follow the same steps as standalone blocks, resolved against item
        // modules and checking item event bindings.
        var standaloneItems = new TreeMap<ResourceLocation, MaterialFactory.Result>();
        all.standaloneItems.forEach((id, source) -> install(source, () -> {
            var module = api.itemModule(source.value().module());
            if (module.requiredMod().isPresent() && !installed.test(module.requiredMod().get())) {
                return;
            }
            var result = source.value().resolve(id, module);
            validateConcreteIds(result, source.path(), concreteIds);
            result.content().items().values().forEach(item -> api.events().validate(item.events()));
            standaloneItems.put(id, result);
        }));
        for (var entry : sourced.entrySet()) {
            var origin = entry.getKey();
            new TreeMap<>(entry.getValue().standaloneItems()).forEach((id, definition) -> {
                if (standaloneItems.containsKey(id)) {
                    throw new IllegalArgumentException(
                        "Duplicate standalone item " + id + ": " + origin + " and an earlier definition"
                    );
                }
                try {
                    var module = api.itemModule(definition.module());
                    if (module.requiredMod().isPresent()
                        && !installed.test(module.requiredMod().get())) {
                        return;
                    }
                    var result = definition.resolve(id, module);
                    validateConcreteIds(result, origin, concreteIds);
                    result.content().items().values()
                        .forEach(item -> api.events().validate(item.events()));
                    standaloneItems.put(id, result);
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException(
                        origin + ": " + id + ": " + exception.getMessage(),
                        exception
                    );
                }
            });
        }
        // Standalone fluids share planFluid for files and code sources; install adds the file path
        // to any failure.
        var standaloneFluids = new TreeMap<ResourceLocation, MaterialFactory.Result>();
        all.standaloneFluids.forEach((id, source) ->
            install(
                source,
                () -> planFluid(id, source.value(), api, installed, source.path(), concreteIds, standaloneFluids)
            )
        );
        for (var entry : sourced.entrySet()) {
            var origin = entry.getKey();
            new TreeMap<>(entry.getValue().standaloneFluids()).forEach((id, definition) -> {
                // Duplicate check against fluids already planned from files or earlier sources;
                // skipped fluids leave no entry.
                if (standaloneFluids.containsKey(id)) {
                    throw new IllegalArgumentException(
                        "Duplicate standalone fluid " + id + ": " + origin + " and an earlier definition"
                    );
                }
                try {
                    planFluid(id, definition, api, installed, origin, concreteIds, standaloneFluids);
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException(
                        origin + ": " + id + ": " + exception.getMessage(),
                        exception
                    );
                }
            });
        }
        // The module catalog holds only file modules; sounds, sound types and creative tabs
        // combine files with code sources, rejecting an ID defined twice.
        return new Loaded(
            new ModuleCatalog(values(all.items), values(all.blocks), values(all.fluids)),
            values(all.extensions),
            materials,
            standalone,
            standaloneItems,
            merge(values(all.sounds), sourced, MaterialExtensions.Definitions::sounds, "sound event"),
            merge(values(all.soundTypes), sourced, MaterialExtensions.Definitions::soundTypes, "sound set"),
            merge(values(all.creativeTabs), sourced, MaterialExtensions.Definitions::creativeTabs, "creative tab"),
            standaloneFluids
        );
    }

    /**
     * Resolves one standalone fluid unless its module needs a mod that is not installed, claims
     * its concrete IDs, validates event bindings on the fluid and, when present, its block and
     * bucket, then records it in planned.
     */
    private static void planFluid(
        ResourceLocation id,
        StandaloneFluid definition,
        MaterialExtensions api,
        Predicate<String> installed,
        Object origin,
        Map<String, Map<ResourceLocation, Object>> concreteIds,
        Map<ResourceLocation, MaterialFactory.Result> planned
    ) {
        var module = api.fluidModule(definition.module());
        if (module.requiredMod().isPresent() && !installed.test(module.requiredMod().get())) {
            return;
        }
        var result = definition.resolve(id, module);
        validateConcreteIds(result, origin, concreteIds);
        var fluid = result.content().fluid();
        api.events().validate(fluid.events());
        // Block and bucket may be null, in which case they have no bindings to check.
        if (fluid.block() != null) {
            api.events().validate(fluid.block().events());
        }
        if (fluid.bucket() != null) {
            api.events().validate(fluid.bucket().events());
        }
        planned.put(id, result);
    }

    /**
     * Files are taken first and labeled "a definition file", then each code source in its listed
     * order; a sound ID found in a file and in source 'a' gives "Duplicate sound event <id>: a
     * definition file and definition source 'a'".
     */
    private static <T> Map<ResourceLocation, T> merge(
        Map<ResourceLocation, T> files,
        Map<String, MaterialExtensions.Definitions> sourced,
        Function<MaterialExtensions.Definitions, Map<ResourceLocation, T>> part,
        String what
    ) {
        var merged = new TreeMap<>(files);
        var origins = new HashMap<ResourceLocation, String>();
        files.keySet().forEach(id -> origins.put(id, "a definition file"));
        // An ID defined by more than one source is rejected.
        sourced.forEach((origin, definitions) -> part.apply(definitions).forEach((id, value) -> {
            var previous = origins.putIfAbsent(id, origin);
            if (previous != null) {
                throw new IllegalArgumentException(
                    "Duplicate " + what + " " + id + ": " + previous + " and " + origin
                );
            }
            merged.put(id, value);
        }));
        // Returns a plain TreeMap; Loaded's constructor makes it unmodifiable.
        return merged;
    }

    /**
     * Walks each requested section folder recursively; a missing root or section folder gives an
     * empty result rather than an error, and files with other extensions are ignored.
     */
    private static Batch discover(SourceRoot source, List<String> sections) {
        var batch = new Batch();
        if (!Files.isDirectory(source.root())) {
            return batch;
        }
        for (var section : sections) {
            var folder = source.root().resolve(section);
            if (!Files.isDirectory(folder)) {
                continue;
            }
            // try-with-resources closes the directory stream that Files.walk keeps open.
            try (var files = Files.walk(folder)) {
                // Sorting paths makes decode order, and which file is reported first in a
                // duplicate message, stable between runs.
                for (var file : files.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".json")
                        || (section.equals(CREATIVE_TABS) && path.toString().endsWith(".xml")))
                    .sorted()
                    .toList()) {
                    // Each file is decoded as soon as it is found, so a malformed file fails
                    // discovery of its whole root.
                    var id = resourceId(source.namespace(), folder, file);
                    var loader = source.classLoader();
                    switch (section) {
                        case "extension" -> add(
                            batch.extensions,
                            id,
                            new Located<>(file, decode(file, EventExtension.CODEC), loader)
                        );
                        case "item" -> add(
                            batch.items,
                            id,
                            new Located<>(file, decode(file, DataModules.Item.CODEC), loader)
                        );
                        case "block" -> add(
                            batch.blocks,
                            id,
                            new Located<>(file, decode(file, DataModules.Block.CODEC), loader)
                        );
                        case "fluid" -> add(
                            batch.fluids,
                            id,
                            new Located<>(file, decode(file, DataModules.Fluid.CODEC), loader)
                        );
                        // Only the path is kept; the material is parsed after modules are
                        // registered, because materials resolve against them.
                        case "material" -> add(batch.materials, id, new Located<>(file, file, loader));
                        case STANDALONE_BLOCKS -> add(
                            batch.standalone,
                            id,
                            new Located<>(file, decode(file, StandaloneBlock.CODEC), loader)
                        );
                        case STANDALONE_ITEMS -> add(
                            batch.standaloneItems,
                            id,
                            new Located<>(file, decode(file, StandaloneItem.CODEC), loader)
                        );
                        case STANDALONE_FLUIDS -> add(
                            batch.standaloneFluids,
                            id,
                            new Located<>(file, decode(file, StandaloneFluid.CODEC), loader)
                        );
                        case SOUNDS -> add(
                            batch.sounds,
                            id,
                            new Located<>(file, decode(file, SoundDefinition.CODEC), loader)
                        );
                        // An .xml tab is read by CreativeTabXml and a .json tab by the codec;
                        // x.json and x.xml in one folder map to the same ID and fail as duplicates
                        // in add.
                        case CREATIVE_TABS -> add(
                            batch.creativeTabs,
                            id,
                            new Located<>(
                                file,
                                file.toString().endsWith(".xml")
                                    ? CreativeTabXml.read(file)
                                    : decode(file, CreativeTabDefinition.CODEC),
                                loader
                            )
                        );
                        case SOUND_TYPES -> add(
                            batch.soundTypes,
                            id,
                            new Located<>(file, decode(file, SoundTypeDefinition.CODEC), loader)
                        );
                        // Reached only if a section name passed to discover has no case above.
                        default -> throw new IllegalStateException(
                            "Unhandled definition section: " + section
                        );
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot read definition folder " + folder, exception);
            }
        }
        return batch;
    }

    /**
     * Derives the ID from the path below the section folder minus the extension: folder root/block
     * and file root/block/metal/ingot.json give namespace:metal/ingot.
     */
    private static ResourceLocation resourceId(String namespace, Path folder, Path file) {
        // Backslashes become slashes so Windows path separators yield the same ID as elsewhere.
        var relative = folder.relativize(file).toString().replace('\\', '/');
        try {
            return ResourceLocation.fromNamespaceAndPath(
                namespace,
                relative.substring(0, relative.lastIndexOf('.'))
            );
        } catch (RuntimeException exception) {
            // Paths the ResourceLocation rules reject are reported with the offending file.
            throw new IllegalArgumentException(file + ": Invalid definition resource ID", exception);
        }
    }

    /**
     * Parses the file as a JSON tree, then decodes it with the codec; getOrThrow turns a decode
     * error into an exception.
     */
    private static <T> T decode(Path file, Codec<T> codec) throws IOException {
        try (var reader = Files.newBufferedReader(file)) {
            return codec.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(file + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Runs a registration step and rethrows any runtime failure as IllegalArgumentException with
     * the definition's file path in front of the message.
     */
    private static void install(Located<?> source, Runnable registration) {
        try {
            registration.run();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(
                source.path() + ": " + exception.getMessage(),
                exception
            );
        }
    }

    /**
     * The first value for an ID wins; a second one throws naming both files, which is how
     * duplicates are caught both within a root and across roots.
     */
    private static <T> void add(Map<ResourceLocation, Located<T>> map, ResourceLocation id, Located<T> source) {
        var old = map.putIfAbsent(id, source);
        if (old != null) {
            throw new IllegalArgumentException(
                "Duplicate definition " + id + ": " + old.path() + " and " + source.path()
            );
        }
    }

    private static <T> void mergeInto(
        Map<ResourceLocation, Located<T>> target,
        Map<ResourceLocation, Located<T>> source
    ) {
        source.forEach((id, value) -> add(target, id, value));
    }

    /**
     * Drops the path and class loader, keeping only decoded values in an unmodifiable ID-ordered
     * map.
     */
    private static <T> Map<ResourceLocation, T> values(Map<ResourceLocation, Located<T>> sources) {
        var result = new TreeMap<ResourceLocation, T>();
        sources.forEach((id, source) -> result.put(id, source.value()));
        return immutableSorted(result);
    }

    private static <T> Map<ResourceLocation, T> immutableSorted(Map<ResourceLocation, T> values) {
        return Collections.unmodifiableMap(new TreeMap<>(values));
    }

    /**
     * Checks the event bindings of every item and block a material produces, extras included, and
     * prefixes failures with source and object name.
     */
    private static void validateBindings(MaterialFactory.Result result, Object source, MaterialExtensions api) {
        var plan = result.content();
        // Keyed by object name, so an item and a block with the same name leave one entry holding
        // the block's bindings.
        var bindings = new LinkedHashMap<ResourceLocation, Map<String, ResourceLocation>>();
        Stream.of(plan.items().values(), plan.extraItems().values())
            .flatMap(Collection::stream)
            .forEach(item -> bindings.put(item.name(), item.events()));
        Stream.of(plan.blocks().values(), plan.extraBlocks().values())
            .flatMap(Collection::stream)
            .forEach(block -> bindings.put(block.name(), block.events()));
        bindings.forEach((name, events) -> {
            try {
                api.events().validate(events);
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException(
                    source + ": " + name + ": " + exception.getMessage(),
                    exception
                );
            }
        });
    }

    // Rejects any item, block, entity, block entity or fluid ID already claimed by another definition.
    private static void validateConcreteIds(
        MaterialFactory.Result result,
        Object source,
        Map<String, Map<ResourceLocation, Object>> registries
    ) {
        // Claims every item, block, entity, block entity and, if present, fluid ID the plan
        // defines, each in its own registry table.
        var plan = result.content();
        plan.itemDefinitions().keySet().forEach(id -> unique(registries, "item", id, source));
        plan.blockDefinitions().keySet().forEach(id -> unique(registries, "block", id, source));
        plan.entities().values().forEach(entity -> unique(registries, "entity", entity.name(), source));
        plan.blockEntityDefinitions().keySet().forEach(id -> unique(registries, "block_entity", id, source));
        if (plan.fluid() != null) {
            unique(registries, "fluid", plan.fluid().name(), source);
        }
    }

    private static void unique(
        Map<String, Map<ResourceLocation, Object>> registries,
        String registry,
        ResourceLocation id,
        Object source
    ) {
        // Tables are created on first use per registry name; the first claim wins, so item
        // ns:ingot from a file and then from definition source 'x' fails with "Duplicate item ID
        // ns:ingot: <path> and definition source 'x'".
        var previous = registries.computeIfAbsent(registry, key -> new HashMap<>()).putIfAbsent(id, source);
        if (previous != null) {
            throw new IllegalArgumentException(
                "Duplicate " + registry + " ID " + id + ": " + previous + " and " + source
            );
        }
    }
}
