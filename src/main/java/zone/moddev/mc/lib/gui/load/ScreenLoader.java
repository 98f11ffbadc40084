/*
 * Finds screen XML files under the "screen" folder of each source root and parses them into nodes.
 * Each node is keyed by a ResourceLocation built from the root's namespace and the file's relative
 * path, and each id remembers the class loader of its root. The read path validates every node,
 * resolves templates for all ids, and then builds a Screen for each id not marked abstract. The
 * load path also freezes the global registries, merges embedded definitions under this class's
 * loader, checks each screen's layout and binds it to its block entity. All result maps are
 * TreeMaps, so iteration follows id order.
 */
package zone.moddev.mc.lib.gui.load;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.loading.DefinitionLoader;
import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.ScreenLayout;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.value.ScreenValueProviders;
import zone.moddev.mc.lib.gui.value.ValueTypeRegistry;

/** Loads screen XML resources into the immutable screen object graph. */
public final class ScreenLoader {
    public static final String SECTION = "screen";

    private ScreenLoader() {
    }

    /** Reads, builds and binds every screen found in the given roots. */
    public static Map<ResourceLocation, ScreenBinder.Bound> load(List<DefinitionLoader.SourceRoot> sources) {
        return load(sources, Map.of(), ScreenFillGenerator.UNAVAILABLE);
    }

    /** Resolves embedded definitions together with the ones found in the given roots. */
    public static Map<ResourceLocation, ScreenBinder.Bound> load(
            List<DefinitionLoader.SourceRoot> sources, Map<ResourceLocation, ScreenReader.Node> embedded,
            ScreenFillGenerator generator) {
        WidgetTypes.GLOBAL.freeze();
        ValueTypeRegistry.GLOBAL.freeze();
        ScreenValueProviders.GLOBAL.freeze();
        ScreenTags.GLOBAL.freeze();
        Definitions discovered = discover(sources);
        TreeMap<ResourceLocation, ScreenBinder.Bound> screens = new TreeMap<>();
        // An embedded definition may not reuse an id found in a file. Embedded definitions are
        // bound with this class's loader.
        embedded.forEach((id, node) -> {
            if (discovered.nodes().putIfAbsent(id, node) != null) {
                throw new IllegalArgumentException("Duplicate screen " + id + ": " + node.source());
            }
            discovered.loaders().put(id, ScreenLoader.class.getClassLoader());
        });
        // Abstract screens are absent from read's result, so they are never bound. Every remaining
        // id got a loader during discovery or in the embedded loop above.
        read(discovered.nodes(), WidgetTypes.GLOBAL, generator).forEach((id, screen) ->
                screens.put(id, bind(screen, discovered.loaders().get(id))));
        return screens;
    }

    /** Reads and validates every screen file without requiring server block entities. */
    public static Map<ResourceLocation, Screen> read(List<DefinitionLoader.SourceRoot> sources,
                                                     WidgetTypes widgets) {
        return read(sources, widgets, ScreenTags.GLOBAL);
    }

    /** Reads and validates screens with an explicit tag set. */
    public static Map<ResourceLocation, Screen> read(List<DefinitionLoader.SourceRoot> sources,
                                                     WidgetTypes widgets, ScreenTags tags) {
        // The given tags are used both to parse files and to validate and build them, whereas load
        // always uses ScreenTags.GLOBAL.
        return read(discover(sources, tags).nodes(), widgets, ScreenFillGenerator.UNAVAILABLE, tags);
    }

    private record Definitions(Map<ResourceLocation, ScreenReader.Node> nodes,
                               Map<ResourceLocation, ClassLoader> loaders) {
    }

    /** Parses the screen definitions of all roots, rejecting duplicate ids. */
    private static Definitions discover(List<DefinitionLoader.SourceRoot> sources) {
        return discover(sources, ScreenTags.GLOBAL);
    }

    /**
     * Roots without a screen folder are skipped. Files are walked recursively, filtered to .xml
     * and sorted by path, so "mymod" with screen/machines/furnace.xml yields
     * mymod:machines/furnace. A repeated id, within a root or across roots, fails on the later
     * file instead of overriding the earlier one. IO failures are rethrown unchecked, naming the
     * folder.
     */
    private static Definitions discover(List<DefinitionLoader.SourceRoot> sources,
                                        ScreenTags tags) {
        TreeMap<ResourceLocation, ScreenReader.Node> definitions = new TreeMap<>();
        TreeMap<ResourceLocation, ClassLoader> loaders = new TreeMap<>();
        for (DefinitionLoader.SourceRoot source : sources) {
            Path folder = source.root().resolve(SECTION);
            if (!Files.isDirectory(folder)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : files.filter(Files::isRegularFile).filter(ScreenLoader::isXml)
                        .sorted().toList()) {
                    ResourceLocation id = id(source.namespace(), folder, file);
                    try (InputStream input = Files.newInputStream(file)) {
                        ScreenReader.Node definition = ScreenReader.parse(
                                file.toString(), input, tags);
                        if (definitions.putIfAbsent(id, definition) != null) {
                            throw new IllegalArgumentException("Duplicate screen " + id + ": " + file);
                        }
                        loaders.put(id, source.classLoader());
                    }
                }
            } catch (IOException ex) {
                throw new UncheckedIOException("Cannot read screens in " + folder, ex);
            }
        }
        return new Definitions(definitions, loaders);
    }

    private static Map<ResourceLocation, Screen> read(
            Map<ResourceLocation, ScreenReader.Node> definitions, WidgetTypes widgets) {
        return read(definitions, widgets, ScreenFillGenerator.UNAVAILABLE);
    }

    /**
     * Validates the definitions, expands templates and builds every screen
     * that is not marked abstract.
     */
    public static Map<ResourceLocation, Screen> read(
            Map<ResourceLocation, ScreenReader.Node> definitions,
            WidgetTypes widgets, ScreenFillGenerator generator) {
        return read(definitions, widgets, generator, ScreenTags.GLOBAL);
    }

    public static Map<ResourceLocation, Screen> read(
            Map<ResourceLocation, ScreenReader.Node> definitions,
            WidgetTypes widgets, ScreenFillGenerator generator, ScreenTags tags) {
        // Each node is validated into a fresh map before templates are built, so ScreenTemplates
        // only sees validated nodes, and the caller's map is left as it was.
        TreeMap<ResourceLocation, ScreenReader.Node> validated = new TreeMap<>();
        definitions.forEach((id, node) ->
                validated.put(id, ScreenReader.validateExpanded(node, tags)));
        definitions = validated;
        TreeMap<ResourceLocation, Screen> screens = new TreeMap<>();
        ScreenTemplates templates = new ScreenTemplates(definitions, generator, tags);
        // Every id is resolved, abstract ones included, before any screen is expanded, so template
        // errors in abstract definitions still surface.
        for (ResourceLocation id : definitions.keySet()) {
            templates.resolve(id);
        }
        for (ResourceLocation id : definitions.keySet()) {
            if (ScreenTemplates.flag(definitions.get(id), "abstract")) {
                continue;
            }
            Screen screen = ScreenReader.build(id, templates.expand(id), widgets, tags);
            screens.put(id, screen);
        }
        return screens;
    }

    /**
     * Reads a single file with ScreenReader.read, with no discovery, embedded definitions or
     * template expansion. It then applies the same layout check and binding as load.
     */
    public static ScreenBinder.Bound loadFile(ResourceLocation id, Path file, ClassLoader loader)
            throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            Screen screen = ScreenReader.read(id, file.toString(), input);
            return bind(screen, loader);
        }
    }

    private static ScreenBinder.Bound bind(Screen screen, ClassLoader loader) {
        try {
            // The layout is computed with TextMeasure.NONE only to surface layout errors; the
            // result is discarded. Any failure is reported against the screen source without a
            // line.
            ScreenLayout.of(screen, TextMeasure.NONE);
        } catch (IllegalArgumentException ex) {
            throw new ScreenException(screen.source(), 0, ex.getMessage(), ex);
        }
        return ScreenBinder.bind(screen, loader);
    }

    private static boolean isXml(Path file) {
        return file.getFileName().toString().endsWith(".xml");
    }

    private static ResourceLocation id(String namespace, Path folder, Path file) {
        // Backslashes become '/' so that paths walked with Windows separators still give
        // slash-separated resource paths. The ".xml" suffix, guaranteed by the isXml filter, is
        // then stripped.
        String relative = folder.relativize(file).toString().replace('\\', '/');
        return ResourceLocation.fromNamespaceAndPath(
                namespace, relative.substring(0, relative.length() - ".xml".length()));
    }
}
