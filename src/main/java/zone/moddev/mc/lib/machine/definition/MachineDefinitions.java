/*
 * Loads machine definitions from XML files under each source root's "machine" folder, keyed by
 * namespace plus relative path without ".xml". Each file is parsed once; its raw bytes also give a
 * SHA-256 checksum, and the root's class loader is kept for loading the classes it names.
 * Inheritance is then resolved per id in sorted order, with results cached across ids: attributes
 * merge over the base's, and children replace base children that share their tag name. Abstract
 * machines are resolved but not built. Every other machine is turned into a MachineDefinition by
 * small attribute helpers that report errors with the node's source and line.
 */
package zone.moddev.mc.lib.machine.definition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.google.common.hash.Hashing;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.api.capabilities.Role;
import zone.moddev.mc.lib.common.loading.DefinitionLoader;
import zone.moddev.mc.lib.gui.drawer.BuiltinDrawers;
import zone.moddev.mc.lib.gui.drawer.DrawerPlacement;
import zone.moddev.mc.lib.gui.drawer.DrawerSettings;
import zone.moddev.mc.lib.gui.load.ScreenException;
import zone.moddev.mc.lib.gui.load.ScreenReader;
import zone.moddev.mc.lib.gui.load.ScreenTags;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.ProcessorVariable;
import zone.moddev.mc.lib.machine.presentation.ConditionalFaceTexture;
import zone.moddev.mc.lib.machine.presentation.ConditionalModelPart;
import zone.moddev.mc.lib.machine.presentation.VisualizerStyle;

/**
 * Reads the machine XML of every source root ({@code mmdlib/machine/**.xml}) into machine definitions.
 * A machine may extend another ({@code extends}); abstract machines only serve as bases.
 */
public final class MachineDefinitions {
    /**
     * Folder under each source root that holds machine files; ids are taken relative to it.
     */
    public static final String SECTION = "machine";

    private MachineDefinitions() {
    }

    /**
     * The parsed root node, the hex SHA-256 of the file's raw bytes, and the class loader of the
     * root it came from, used for processor and filter classes.
     */
    private record Source(ScreenReader.Node node, String checksum, ClassLoader loader) {}

    public static Map<ResourceLocation, MachineDefinition> load(List<DefinitionLoader.SourceRoot> roots) {
        // A TreeMap makes resolution and building run in id order, whatever the order of the
        // roots.
        TreeMap<ResourceLocation, Source> sources = new TreeMap<>();
        for (DefinitionLoader.SourceRoot root : roots) {
            Path folder = root.root().resolve(SECTION);
            if (!Files.isDirectory(folder)) continue;
            try (Stream<Path> files = Files.walk(folder)) {
                // Sorting gives a fixed order inside a root, and only regular files ending in
                // ".xml" are read.
                for (Path file : files.filter(Files::isRegularFile).filter(f -> f.toString().endsWith(".xml")).sorted().toList()) {
                    // Separators are normalised so ids are the same on every OS; for example
                    // foo\bar.xml becomes "foo/bar.xml", then dropping the last 4 characters gives
                    // namespace:foo/bar.
                    String relative = folder.relativize(file).toString().replace('\\', '/');
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(root.namespace(), relative.substring(0, relative.length() - 4));
                    // The bytes are read once so that the parser and the checksum see exactly the
                    // same content.
                    byte[] bytes = Files.readAllBytes(file);
                    ScreenReader.Node node;
                    try (InputStream input = new java.io.ByteArrayInputStream(bytes)) {
                        node = ScreenReader.parseMachine(file.toString(), input);
                    }
                    // The root must be named machine and carry the namespace URI of
                    // ScreenTags.name("machine").
                    if (!node.name().equals("machine") || !node.namespace().equals(ScreenTags.name("machine").getNamespaceURI()))
                        throw error(node, "Expected <machine> in " + ScreenTags.name("machine").getNamespaceURI());
                    // The same id from two roots with the same namespace is an error, not an
                    // override.
                    if (sources.putIfAbsent(id, new Source(node, Hashing.sha256().hashBytes(bytes).toString(), root.classLoader())) != null)
                        throw new IllegalArgumentException("Duplicate machine " + id + ": " + file);
                }
            } catch (IOException ex) {
                throw new UncheckedIOException("Cannot read machines in " + folder, ex);
            }
        }
        // resolved caches merged nodes across all ids, so a base shared by many machines is merged
        // once; each top-level resolve gets a fresh visiting set.
        Map<ResourceLocation, ScreenReader.Node> resolved = new LinkedHashMap<>();
        TreeMap<ResourceLocation, MachineDefinition> machines = new TreeMap<>();
        for (var entry : sources.entrySet()) {
            // Resolution runs before the abstract check, so a bad base or a cycle in an abstract
            // machine still fails the load.
            ScreenReader.Node node = resolve(entry.getKey(), sources, resolved, new HashSet<>());
            // The flag is read from the machine's own node, and merging drops the base's abstract,
            // so extending an abstract machine does not make the child abstract.
            if (Boolean.parseBoolean(entry.getValue().node().attributes().getOrDefault("abstract", "false"))) continue;
            try {
                machines.put(entry.getKey(), build(entry.getKey(), node, entry.getValue()));
            } catch (ScreenException ex) {
                // ScreenExceptions already carry a position and pass through unchanged; other
                // IllegalArgumentExceptions, such as a failed enum valueOf, are given this
                // machine's source and line.
                throw ex;
            } catch (IllegalArgumentException ex) {
                throw new ScreenException(node.source(), node.line(), ex.getMessage(), ex);
            }
        }
        return machines;
    }

    /** Expands the parts shorthand and merges the machine over the machine it extends. */
    private static ScreenReader.Node resolve(ResourceLocation id, Map<ResourceLocation, Source> sources,
                                             Map<ResourceLocation, ScreenReader.Node> resolved, Set<ResourceLocation> visiting) {
        ScreenReader.Node done = resolved.get(id);
        if (done != null) return done;
        ScreenReader.Node own = sources.get(id).node();
        // visiting holds the ids on the current chain; meeting one again before it is cached means
        // a cycle, for example a extends b, b extends a: resolving a adds a, then b, then a fails
        // to add.
        if (!visiting.add(id)) throw error(own, "Machine inheritance cycle through " + id);
        ScreenReader.Node base = null;
        if (own.attributes().containsKey("extends")) {
            ResourceLocation parent = resource(own, "extends");
            // The base may come from any root, since sources holds every root's machines.
            if (!sources.containsKey(parent)) throw error(own, "Unknown base machine " + parent);
            base = resolve(parent, sources, resolved, visiting);
        }
        ScreenReader.Node node = MachineParts.expand(own, base);
        if (base != null) {
            // The base's attributes go in first, without abstract, and the machine's own
            // attributes override them.
            var attributes = new LinkedHashMap<>(base.attributes());
            attributes.remove("abstract");
            attributes.putAll(node.attributes());
            var names = node.children().stream().map(ScreenReader.Node::name).toList();
            // Children are replaced by tag name as a whole: if the machine declares one
            // <processor>, every base <processor> is dropped; for example base [storage, screen,
            // processor] and own [screen] give [storage, processor, screen].
            var children = new ArrayList<>(base.children().stream().filter(child -> !names.contains(child.name())).toList());
            children.addAll(node.children());
            // The merged node keeps the machine's own source and line, so later errors point at
            // the machine's file.
            node = new ScreenReader.Node(node.name(), Map.copyOf(attributes), List.copyOf(children), node.source(), node.line(), node.namespace());
        }
        resolved.put(id, node);
        return node;
    }

    private static MachineDefinition build(ResourceLocation id, ScreenReader.Node machine, Source source) {
        var a = machine.attributes();
        var textures = optional(machine, "textures");
        var model = optional(machine, "model");
        var modelParts = new ArrayList<ConditionalModelPart>();
        var faceTextures = new ArrayList<ConditionalFaceTexture>();
        // Each model entry is either a conditional part or a conditional face texture; face names
        // are matched case-insensitively against RelativeFace.
        if (model != null) for (var child : model.children()) {
            switch (child.name()) {
                case "part" -> modelParts.add(new ConditionalModelPart(required(child, "id"), resource(child, "model"), required(child, "when")));
                case "face" -> faceTextures.add(new ConditionalFaceTexture(required(child, "id"),
                        RelativeFace.valueOf(required(child, "face").toUpperCase(Locale.ROOT)), resource(child, "texture"),
                        required(child, "when"), child.attributes().containsKey("emissive-mask") ? resource(child, "emissive-mask") : null));
                default -> throw error(child, "Unknown model entry " + child.name());
            }
        }

        // Recipe types and processors
        var recipeTypes = new LinkedHashMap<ResourceLocation, MachineDefinition.RecipeType>();
        for (var node : children(machine, "recipe-type")) {
            MachineDefinition.Generator generator = null;
            // Only a recipe type with a generator reads its children, each as a name/value
            // property pair.
            if (node.attributes().containsKey("generator")) {
                var properties = new LinkedHashMap<String, String>();
                for (var property : node.children()) properties.put(required(property, "name"), required(property, "value"));
                generator = new MachineDefinition.Generator(required(node, "generator"), properties, node.source(), node.line(), source.loader());
            }
            // declare defaults to true, and the display name defaults to the id text as written.
            var type = new MachineDefinition.RecipeType(resource(node, "id"),
                    Boolean.parseBoolean(node.attributes().getOrDefault("declare", "true")),
                    node.attributes().getOrDefault("name", required(node, "id")), generator);
            // Ids must be unique within the merged machine.
            if (recipeTypes.put(type.id(), type) != null) throw error(node, "Duplicate recipe type " + type.id());
        }
        var processors = new ArrayList<ProcessorConfiguration>();
        for (var node : children(machine, "processor")) {
            var p = node.attributes();
            MachineDefinition.RecipeType type = null;
            if (p.containsKey("recipe-type")) {
                var typeId = resource(node, "recipe-type");
                type = recipeTypes.get(typeId);
                // A processor may only point at a recipe type declared by this machine or
                // inherited from its base.
                if (type == null) throw error(node, "Recipe type " + typeId + " is not declared by a <recipe-type> of this machine");
            }
            var bindings = new LinkedHashMap<String, String>();
            for (var bind : children(node, "bind")) bindings.put(required(bind, "alias"), required(bind, "target"));
            // The name defaults to the id; a class attribute is loaded through the file root's
            // class loader; energy defaults to 0 and must be 0..Long.MAX_VALUE.
            processors.add(new ProcessorConfiguration(required(node, "id"), p.getOrDefault("name", required(node, "id")), type,
                    p.containsKey("class") ? ProcessorDeclaration.load(p.get("class"), source.loader()) : null, bindings, List.of(),
                    p.containsKey("default-recipe") ? new MachineDefinition.RecipeSelection(resource(node, "default-recipe")) : null,
                    new MachineDefinition.Sounds(location(node, "running-sound"), location(node, "finish-sound")),
                    new MachineDefinition.Events(location(node, "on-start"), location(node, "on-finish")),
                    p.containsKey("energy") ? number(node, "energy", 0, Long.MAX_VALUE) : 0L));
        }

        // Storage: item slot groups, tanks, energy and ghost inventories
        var slots = new ArrayList<MachineDefinition.Slot>();
        var groups = new ArrayList<MachineDefinition.Group>();
        var ghosts = new ArrayList<MachineDefinition.Ghost>();
        String itemStorageId = "items";
        MachineDefinition.Fluids fluids = null;
        MachineDefinition.Power power = null;
        var storage = optional(machine, "storage");
        if (storage != null) for (var node : storage.children()) {
            switch (node.name()) {
                case "items" -> {
                    itemStorageId = node.attributes().getOrDefault("id", "items");
                    for (var group : node.children()) {
                        // count is 1..64 and defaults to 1; only groups with count > 1 get "/i"
                        // suffixes on their slot ids.
                        int count = group.attributes().containsKey("count") ? (int) number(group, "count", 1, 64) : 1;
                        String groupId = required(group, "id");
                        var mode = mode(group);
                        // Slot indices continue across groups: with 2 slots already defined, a
                        // group of count 3 gets members [2, 3, 4] and ids id/0..id/2.
                        var members = IntStream.range(slots.size(), slots.size() + count).boxed().toList();
                        for (int i = 0; i < count; i++) {
                            slots.add(new MachineDefinition.Slot(count == 1 ? groupId : groupId + "/" + i, role(group),
                                    (int) (group.attributes().containsKey("limit") ? number(group, "limit", 1, 64) : 64),
                                    group.attributes().containsKey("item-tag") ? resource(group, "item-tag") : null, admission(group, source)));
                        }
                        // The ordinal counts earlier item groups with the same mode, so the second
                        // group in a mode gets ordinal 1 and the next default colour for that
                        // mode.
                        int ordinal = (int) groups.stream().filter(g -> g.mode() == mode).count();
                        groups.add(new MachineDefinition.Group(groupId, members, mode, color(group, MachineColors.item(mode, ordinal)),
                                Boolean.parseBoolean(group.attributes().getOrDefault("automation", "true")),
                                group.attributes().getOrDefault("name", groupId)));
                    }
                }
                case "fluids" -> {
                    var tanks = new ArrayList<MachineDefinition.Tank>();
                    var tankGroups = new ArrayList<MachineDefinition.Group>();
                    for (var tank : node.children()) {
                        String tankId = required(tank, "id");
                        // Only a <tanks> entry takes a count (1..16), and its tank ids are always
                        // suffixed, even "id/0" when count is 1.
                        int count = tank.name().equals("tanks") ? (int) number(tank, "count", 1, 16) : 1;
                        var members = IntStream.range(tanks.size(), tanks.size() + count).boxed().toList();
                        for (int i = 0; i < count; i++) {
                            tanks.add(new MachineDefinition.Tank(tank.name().equals("tanks") ? tankId + "/" + i : tankId, role(tank),
                                    (int) number(tank, "capacity", 1, Integer.MAX_VALUE),
                                    tank.attributes().containsKey("fluid") ? resource(tank, "fluid") : null,
                                    tank.attributes().containsKey("fluid-tag") ? resource(tank, "fluid-tag") : null, admission(tank, source)));
                        }
                        // The default fluid colour is picked by the group's index among all tank
                        // groups, whatever its mode.
                        tankGroups.add(new MachineDefinition.Group(tankId, members, mode(tank), color(tank, MachineColors.fluid(tankGroups.size())),
                                Boolean.parseBoolean(tank.attributes().getOrDefault("automation", "true")),
                                tank.attributes().getOrDefault("name", tankId)));
                    }
                    // Each <fluids> entry replaces the previous one, so only the last in storage
                    // is kept.
                    fluids = new MachineDefinition.Fluids(node.attributes().getOrDefault("id", "fluids"), tanks, tankGroups);
                }
                // capacity must be at least 1, input and output are required and non-negative;
                // provider stays null when absent. A later <energy> replaces an earlier one.
                case "energy" -> power = new MachineDefinition.Power(node.attributes().getOrDefault("id", "energy"),
                        number(node, "capacity", 1, Long.MAX_VALUE), number(node, "input", 0, Long.MAX_VALUE),
                        number(node, "output", 0, Long.MAX_VALUE), color(node, MachineColors.parse("energy")),
                        node.attributes().getOrDefault("name", "Energy"), node.attributes().get("provider"),
                        Boolean.parseBoolean(node.attributes().getOrDefault("capacitors", "true")));
                // A ghost inventory holds 1..9 entries; its name defaults to its id.
                case "ghost" -> ghosts.add(new MachineDefinition.Ghost(required(node, "id"), (int) number(node, "count", 1, 9),
                        node.attributes().containsKey("default-item") ? resource(node, "default-item") : null,
                        node.attributes().getOrDefault("name", required(node, "id"))));
                default -> throw error(node, "Unknown storage entry " + node.name());
            }
        }

        // Behaviour: shapes, displays and drawer features
        var shapes = new ArrayList<MachineBehavior.Shape>();
        for (var node : children(machine, "shape")) {
            // All six corner coordinates are required decimals; when is optional and null when
            // absent.
            shapes.add(new MachineBehavior.Shape(required(node, "id"), node.attributes().get("when"), decimal(node, "x1"), decimal(node, "y1"),
                    decimal(node, "z1"), decimal(node, "x2"), decimal(node, "y2"), decimal(node, "z2")));
        }
        var features = new ArrayList<MachineFeatureDefinition>();
        for (var node : children(machine, "feature")) {
            var type = resource(node, "type");
            Set<String> allowed;
            try {
                // Unknown feature types throw IllegalArgumentException here; it is re-thrown with
                // the feature node's position.
                allowed = MachineFeatureTypes.options(type);
            } catch (IllegalArgumentException ex) {
                throw error(node, ex.getMessage());
            }
            var options = new LinkedHashMap<String, String>();
            for (var option : node.children()) {
                String name = required(option, "name");
                // Each option name must be one the feature type allows; values are stored
                // unchecked.
                if (!allowed.contains(name)) throw error(option, "Unknown option " + name + " of feature type " + type);
                options.put(name, required(option, "value"));
            }
            var n = node.attributes();
            // The id defaults to the path of the type; edge, anchor and order are optional and
            // stay null when absent, and order may be any int.
            features.add(new MachineFeatureDefinition(n.getOrDefault("id", type.getPath()), type,
                    Boolean.parseBoolean(n.getOrDefault("enabled", "true")), options, new DrawerSettings(true,
                    n.containsKey("edge") ? Edge.valueOf(n.get("edge").toUpperCase(Locale.ROOT)) : null,
                    n.containsKey("anchor") ? DrawerPlacement.Anchor.valueOf(n.get("anchor").toUpperCase(Locale.ROOT)) : null,
                    n.containsKey("order") ? (int) number(node, "order", Integer.MIN_VALUE, Integer.MAX_VALUE) : null)));
        }
        // Each map is empty unless an enabled built-in feature of that type exists, so later get
        // calls return null.
        var upgrades = builtinOptions(features, BuiltinDrawers.UPGRADES);
        var redstone = builtinOptions(features, BuiltinDrawers.REDSTONE);
        // The first processor provides the machine-level recipe type, id, name, default recipe,
        // sounds, events and behaviour declaration.
        var first = processors.isEmpty() ? null : processors.getFirst();
        // Only processors with a class contribute a schema, keyed by processor id; the displays
        // check their variables against these.
        var schemas = new LinkedHashMap<String, zone.moddev.mc.lib.machine.feature.Processor<?>>();
        processors.stream().filter(config -> config.declaration() != null)
                .forEach(config -> schemas.put(config.id(), config.declaration().schema(config.id())));
        EntityDisplay entityDisplay = null;
        var entity = optional(machine, "entity-display");
        if (entity != null) {
            entityDisplay = new EntityDisplay(ProcessorVariable.parse(required(entity, "variable")), decimal(entity, "x"), decimal(entity, "y"),
                    decimal(entity, "z"), (float) decimal(entity, "width"), (float) decimal(entity, "height"),
                    (float) Double.parseDouble(entity.attributes().getOrDefault("yaw", "0")),
                    (float) Double.parseDouble(entity.attributes().getOrDefault("item-yaw", "0")),
                    Boolean.parseBoolean(entity.attributes().getOrDefault("block", "true")),
                    Boolean.parseBoolean(entity.attributes().getOrDefault("item", "false")),
                    entity.attributes().containsKey("item-property") ? resource(entity, "item-property") : null);
            entityDisplay.validate(schemas);
        }
        ItemDisplay itemDisplay = null;
        var item = optional(machine, "item-display");
        if (item != null) {
            itemDisplay = new ItemDisplay(ProcessorVariable.parse(required(item, "variable")), decimal(item, "x"), decimal(item, "y"),
                    (float) decimal(item, "width"), (float) decimal(item, "height"));
            itemDisplay.validate(schemas);
        }
        var behavior = new MachineBehavior(first == null ? null : first.declaration(),
                (int) (a.containsKey("stack-size") ? number(machine, "stack-size", 1, 64) : 64),
                Boolean.parseBoolean(a.getOrDefault("no-occlusion", "false")), Boolean.parseBoolean(a.getOrDefault("immovable", "false")),
                Boolean.parseBoolean(a.getOrDefault("portable", "false")), Boolean.parseBoolean(a.getOrDefault("drawers", "true")), shapes,
                a.containsKey("secondary-action") ? resource(machine, "secondary-action") : null, entityDisplay, itemDisplay,
                new VisualizerStyle(a.containsKey("range-color") ? MachineColors.parse(a.get("range-color")) : VisualizerStyle.DEFAULT.rangeColor(),
                        a.containsKey("work-color") ? MachineColors.parse(a.get("work-color")) : VisualizerStyle.DEFAULT.workColor()),
                upgrades.get("gearbox-slot"), upgrades.get("capacitor-slot"),
                upgrades.containsKey("range-slots") ? List.of(upgrades.get("range-slots").trim().split("\\s+")) : List.of(),
                upgrades.get("legacy-layout"),
                MachineFacing.parse(a.getOrDefault("facing", "horizontal"), a.getOrDefault("placement-facing", "toward-player")),
                redstone.get("comparator-source"), processors.size() > 1 ? processors : List.of(), features);
        var screen = optional(machine, "screen");
        if (screen == null) throw error(machine, "A machine requires a <screen>");
        // A screen without a block-entity attribute gets the defined-machine entity class, by
        // rebuilding the node with the extra attribute.
        if (!screen.attributes().containsKey("block-entity")) {
            var attributes = new LinkedHashMap<>(screen.attributes());
            attributes.put("block-entity", "zone.moddev.mc.lib.machine.neoforge.DefinedMachineEntity");
            screen = new ScreenReader.Node(screen.name(), Map.copyOf(attributes), screen.children(), screen.source(), screen.line(), screen.namespace());
        }
        // The defaults are hardness 3.5, mineable minecraft:mineable/pickaxe, requires-tool true,
        // and an empty texture map when there is no <textures>.
        return new MachineDefinition(id, source.checksum(), required(machine, "name"),
                (float) (a.containsKey("hardness") ? decimal(machine, "hardness") : 3.5D),
                ResourceLocation.parse(a.getOrDefault("mineable", "minecraft:mineable/pickaxe")),
                Boolean.parseBoolean(a.getOrDefault("requires-tool", "true")), textures == null ? Map.of() : textures.attributes(),
                model != null && model.attributes().containsKey("base") ? resource(model, "base") : null, modelParts, faceTextures,
                power, fluids, itemStorageId, slots, groups, first == null ? null : first.recipeType(),
                first == null ? null : first.id(), first == null ? null : first.name(),
                Boolean.parseBoolean(a.getOrDefault("redstone", "false")), screen,
                first == null ? null : first.selection(), ghosts, behavior,
                first == null ? MachineDefinition.Sounds.NONE : first.sounds(),
                first == null ? MachineDefinition.Events.NONE : first.events(), optional(machine, "layout"));
    }

    private static Map<String, String> builtinOptions(List<MachineFeatureDefinition> features, ResourceLocation type) {
        // Takes the options of the first enabled feature of the type, and only for built-in types;
        // otherwise the result is an empty map.
        return features.stream().filter(f -> f.type().equals(type) && f.enabled() && MachineFeatureTypes.builtin(type))
                .findFirst().map(MachineFeatureDefinition::options).orElse(Map.of());
    }

    private static IoMode mode(ScreenReader.Node node) {
        // The mode defaults to both and is matched case-insensitively against IoMode.
        String mode = node.attributes().getOrDefault("mode", "both");
        try {
            return IoMode.valueOf(mode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw error(node, "Unknown mode " + mode);
        }
    }

    private static Role role(ScreenReader.Node node) {
        // The role defaults to storage and is matched case-insensitively.
        String role = node.attributes().getOrDefault("role", "storage");
        try {
            return Role.valueOf(role.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw error(node, "Unknown role " + role);
        }
    }

    private static int color(ScreenReader.Node node, int fallback) {
        return node.attributes().containsKey("color") ? MachineColors.parse(node.attributes().get("color")) : fallback;
    }

    private static AdmissionDeclaration admission(ScreenReader.Node node, Source source) {
        // Either attribute may be absent, in which case null is passed to
        // AdmissionDeclaration.load.
        return AdmissionDeclaration.load(node.attributes().get("filter-class"), node.attributes().get("filter-processor"), source.loader());
    }

    private static Optional<ResourceLocation> location(ScreenReader.Node node, String name) {
        // Optional.empty() is returned only when the attribute is absent; a present but invalid
        // value still fails.
        return node.attributes().containsKey(name) ? Optional.of(resource(node, name)) : Optional.empty();
    }

    private static double decimal(ScreenReader.Node node, String name) {
        try {
            // required runs first, so a missing attribute reports "Missing attribute" rather than
            // a number error.
            return Double.parseDouble(required(node, name));
        } catch (NumberFormatException ex) {
            throw error(node, "Expected a number for " + name);
        }
    }

    private static List<ScreenReader.Node> children(ScreenReader.Node node, String name) {
        return node.children().stream().filter(child -> child.name().equals(name)).toList();
    }

    static String required(ScreenReader.Node node, String name) {
        String value = node.attributes().get(name);
        if (value == null) throw error(node, "Missing attribute " + name + " on <" + node.name() + ">");
        return value;
    }

    static ScreenReader.Node optional(ScreenReader.Node node, String name) {
        // Only the first child with the name counts; null means none.
        return node.children().stream().filter(child -> child.name().equals(name)).findFirst().orElse(null);
    }

    /**
     * Returns rather than throws, so callers write throw error(...) and the compiler sees the
     * branch end.
     */
    static RuntimeException error(ScreenReader.Node node, String message) {
        return new ScreenException(node.source(), node.line(), message);
    }

    static ResourceLocation resource(ScreenReader.Node node, String name) {
        // tryParse gives null for malformed text, which becomes a positioned error that quotes the
        // raw value.
        ResourceLocation id = ResourceLocation.tryParse(required(node, name));
        if (id == null) throw error(node, "Invalid resource location for " + name + ": " + node.attributes().get(name));
        return id;
    }

    static long number(ScreenReader.Node node, String name, long min, long max) {
        String value = node.attributes().get(name);
        try {
            long number = Long.parseLong(value == null ? required(node, name) : value);
            // The range is inclusive, for example count="0" with 1..64 gives "count must be
            // 1..64"; this ScreenException is not a NumberFormatException, so the catch below does
            // not replace it.
            if (number < min || number > max) throw error(node, name + " must be " + min + ".." + max);
            return number;
        } catch (NumberFormatException ex) {
            throw error(node, "Expected a whole number for " + name);
        }
    }
}
