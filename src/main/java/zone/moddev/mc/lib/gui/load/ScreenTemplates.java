/*
 * Turns parsed screen definitions into finished element trees in two stages. resolve() follows
 * each extends chain, caching finished trees and tracking in-progress ids to detect cycles. An
 * extending screen may contain only <fill> children, and each one replaces the same-named
 * placeholder in a copy of its resolved base. expand() then takes a resolved, non-abstract screen
 * and removes every placeholder: a required one fails, a generator one is replaced by the
 * generator's output, and any other one keeps its default children unless its default-filter
 * excludes them. Every remaining element goes through the generator's prepareElement. The
 * constructor checks fill and placeholder attributes in all definitions up front.
 */
package zone.moddev.mc.lib.gui.load;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/// Resolves screen inheritance and expands placeholders and fills.
final class ScreenTemplates {

    private final Map<ResourceLocation, ScreenReader.Node> definitions;

    /**
     * Finished results of resolve(). An entry is written only after all of that screen's checks
     * pass.
     */
    private final Map<ResourceLocation, ScreenReader.Node> resolved = new LinkedHashMap<>();

    /**
     * Ids whose resolve() is still in progress. Insertion order lets the cycle message show the
     * chain in the order it was followed.
     */
    private final LinkedHashSet<ResourceLocation> visiting = new LinkedHashSet<>();

    private final ScreenFillGenerator generator;

    private final ScreenTags tags;

    ScreenTemplates(Map<ResourceLocation, ScreenReader.Node> definitions) {
        this(definitions, ScreenFillGenerator.UNAVAILABLE);
    }

    ScreenTemplates(Map<ResourceLocation, ScreenReader.Node> definitions, ScreenFillGenerator generator) {
        this(definitions, generator, ScreenTags.GLOBAL);
    }

    ScreenTemplates(Map<ResourceLocation, ScreenReader.Node> definitions, ScreenFillGenerator generator, ScreenTags tags) {
        this.definitions = Map.copyOf(definitions);
        this.generator = generator;
        this.tags = tags;
        // Attribute errors anywhere in any definition therefore surface at construction, before
        // any screen is resolved.
        definitions.values().forEach(this::validateAttributes);
    }

    /**
     * The checks below apply only to fill and placeholder nodes. default-filter is allowed only on
     * a placeholder with no generator, and its value must parse as a resource location. A
     * generator value must also parse. Without a generator, only name is accepted, plus required
     * and default-filter on placeholders. With a generator, any other attribute passes through.
     * For example, <fill name="x" required="true"> fails, because required is accepted only on
     * placeholders.
     */
    private void validateAttributes(ScreenReader.Node node) {
        if (tags.is(node, ScreenTag.Role.FILL) || tags.is(node, ScreenTag.Role.PLACEHOLDER)) {
            var generated = node.attributes().containsKey("generator");
            if (node.attributes().containsKey("default-filter") && (!tags.is(node, ScreenTag.Role.PLACEHOLDER)
                    || generated
                    || ResourceLocation.tryParse(node.attributes().get("default-filter")) == null))
                throw error(node, "default-filter requires a literal placeholder and a resource location");
            if (generated && ResourceLocation.tryParse(node.attributes().get("generator")) == null)
                throw error(node, "Invalid generator='" + node.attributes().get("generator") + "'");
            for (var key : node.attributes().keySet())
                if (!key.equals("name") && !key.equals("generator")
                        && (!tags.is(node, ScreenTag.Role.PLACEHOLDER) || !key.equals("required") && !key.equals("default-filter"))
                        && !generated)
                    throw error(node, "Unknown attribute " + key + " on <" + node.name() + "> without a generator");
        }
        // Recurses into every child, so nested fills and placeholders are checked too.
        node.children().forEach(this::validateAttributes);
    }

    static boolean flag(ScreenReader.Node node, String attribute) {
        // Only the exact strings "true" and "1" count. "TRUE", "yes" or a missing attribute all
        // read as false.
        return "true".equals(node.attributes().get(attribute)) || "1".equals(node.attributes().get(attribute));
    }

    ScreenReader.Node resolve(ResourceLocation id) {
        // The cache is checked before the cycle check, so a base shared by several screens is
        // resolved only once.
        var cached = resolved.get(id);
        if (cached != null) return cached;
        var root = definitions.get(id);
        // For example, if a extends b and b extends a, resolve(a) adds a, then resolve(b) adds b,
        // then resolve(a) is not cached yet and add fails. The message reads "[a, b] -> a".
        if (!visiting.add(id))
            throw error(root, "Screen inheritance cycle: " + visiting + " -> " + id);
        if (!tags.is(root, ScreenTag.Role.DOCUMENT)) throw error(root, "Expected a <screen> root");
        var parent = root.attributes().get("extends");
        var result = root;
        if (parent != null) {
            var parentId = ResourceLocation.tryParse(parent);
            if (parentId == null) throw error(root, "Invalid extends='" + parent + "'");
            if (!definitions.containsKey(parentId))
                throw error(root, "Unknown base screen: " + parent);
            var base = resolve(parentId);
            // Taken from the resolved base, so a fill may target a placeholder inherited from
            // anywhere further up the chain.
            var placeholders = placeholders(base);
            var fills = new LinkedHashMap<String, ScreenReader.Node>();
            for (var child : root.children()) {
                if (!tags.is(child, ScreenTag.Role.FILL))
                    throw error(child, "An extending screen supplies content through <fill> only");
                var name = child.attributes().get("name");
                if (fills.putIfAbsent(name, child) != null)
                    throw error(child, "Duplicate fill: " + name);
                if (!placeholders.containsKey(name))
                    throw error(child, "Unknown placeholder: " + name);
            }
            // used records which placeholders apply() actually reached. A placeholder nested
            // inside another placeholder that is itself filled is never reached, because apply()
            // does not descend into the replaced content. A fill aimed at it therefore fails
            // below.
            var used = new LinkedHashSet<String>();
            var children = apply(base.children(), fills, used);
            for (var entry : fills.entrySet())
                if (!used.contains(entry.getKey()))
                    throw error(entry.getValue(), "Fill targets a replaced placeholder: " + entry.getKey());
            // Of the base's attributes, only inventory and block-entity are inherited, and only
            // when the extending screen does not set them. Everything else, including title, comes
            // from the extending screen alone.
            var attributes = new LinkedHashMap<>(root.attributes());
            for (var attribute : List.of("inventory", "block-entity"))
                if (!attributes.containsKey(attribute) && base.attributes().containsKey(attribute))
                    attributes.put(attribute, base.attributes().get(attribute));
            result = new ScreenReader.Node(root.name(), attributes, children, root.source(), root.line(),
                    root.namespace());
        } else {
            // A screen without extends has nothing to fill, so a <fill> among its direct children
            // is an error.
            for (var child : root.children())
                if (tags.is(child, ScreenTag.Role.FILL))
                    throw error(child, "<fill> requires extends on <screen>");
        }
        placeholders(result); // Rejects duplicate or conflicting placeholder definitions in the resolved tree.
        // abstract is read from this screen's own element. title cannot be inherited, so every
        // concrete screen must declare it itself, while block-entity may come from a base.
        if (!flag(root, "abstract"))
            for (var attribute : List.of("title", "block-entity"))
                if (!result.attributes().containsKey(attribute))
                    throw error(root, "A concrete screen requires its own " + attribute);
        visiting.remove(id);
        resolved.put(id, result);
        return result;
    }

    ScreenReader.Node expand(ResourceLocation id) {
        var root = resolve(id);
        // result keeps the extending screen's own attributes, so abstract is never inherited from
        // a base.
        if (flag(root, "abstract"))
            throw error(root, "An abstract screen cannot be opened or bound");
        // forScreen is called once, and the generator it returns serves the whole expansion of
        // this screen.
        return root.withChildren(expand(id, root.children(), generator.forScreen(id, root)));
    }

    private Map<String, ScreenReader.Node> placeholders(ScreenReader.Node root) {
        var found = new LinkedHashMap<String, ScreenReader.Node>();
        collect(root, found);
        return found;
    }

    /**
     * Walks the whole tree, including the node passed in, and collects placeholders by name in
     * document order. A placeholder may have a generator, literal children, or neither. A required
     * one may have neither.
     */
    private void collect(ScreenReader.Node node, Map<String, ScreenReader.Node> found) {
        if (tags.is(node, ScreenTag.Role.PLACEHOLDER)) {
            var name = node.attributes().get("name");
            if (found.putIfAbsent(name, node) != null)
                throw error(node, "Duplicate placeholder: " + name);
            if (node.attributes().containsKey("generator") && !node.children().isEmpty())
                throw error(node, "A generator cannot also supply literal children");
            if (flag(node, "required") && (!node.children().isEmpty() || node.attributes().containsKey("generator")))
                throw error(node, "A required placeholder cannot also have default content: " + name);
        }
        for (var child : node.children()) collect(child, found);
    }

    /**
     * Each placeholder with a matching fill becomes a node that keeps the placeholder's tag name
     * and namespace but takes the fill's attributes, children and location. The placeholder's own
     * attributes are dropped. For example, <placeholder name="body" required="true"/> filled with
     * <fill name="body"><label/></fill> becomes <placeholder name="body"><label/></placeholder>:
     * required is gone, and expand() later inlines the label. All other nodes are copied with
     * their children processed the same way.
     */
    private List<ScreenReader.Node> apply(List<ScreenReader.Node> nodes,
                                          Map<String, ScreenReader.Node> fills,
                                          Set<String> used) {
        var result = new ArrayList<ScreenReader.Node>();
        for (var node : nodes) {
            var fill = tags.is(node, ScreenTag.Role.PLACEHOLDER)
                    ? fills.get(node.attributes().get("name"))
                    : null;
            if (fill != null) {
                used.add(node.attributes().get("name"));
                // collect() checks placeholders only, so a fill that pairs a generator with
                // literal children is caught here.
                if (fill.attributes().containsKey("generator") && !fill.children().isEmpty())
                    throw error(fill, "A generator cannot also supply literal children");
                var attributes = new LinkedHashMap<>(fill.attributes());
                result.add(new ScreenReader.Node(node.name(), attributes, fill.children(), fill.source(),
                        fill.line(), node.namespace()));
            } else {
                result.add(node.withChildren(apply(node.children(), fills, used)));
            }
        }
        return result;
    }

    /**
     * A placeholder never survives this method. Each one is replaced inline by zero or more nodes
     * in its parent's list.
     */
    private List<ScreenReader.Node> expand(ResourceLocation id, List<ScreenReader.Node> nodes,
                                           ScreenFillGenerator generator) {
        var result = new ArrayList<ScreenReader.Node>();
        for (var node : nodes) {
            if (tags.is(node, ScreenTag.Role.PLACEHOLDER)) {
                if (flag(node, "required"))
                    throw error(node, "Missing required fill: " + node.attributes().get("name"));
                if (node.attributes().containsKey("generator")) {
                    var generated = generator.generate(id, node);
                    // Generated nodes must not contain template tags. They are then expanded like
                    // any other nodes, so prepareElement also sees generator output.
                    for (var child : generated) rejectTemplates(child);
                    result.addAll(expand(id, generated, generator));
                } else if (!node.attributes().containsKey("default-filter")
                        || generator.includeDefault(id, node)) {
                    result.addAll(expand(id, node.children(), generator));
                }
            } else {
                // Children are expanded first, so prepareElement always receives a subtree that
                // has already been prepared, working bottom-up.
                result.add(generator.prepareElement(id,
                        node.withChildren(expand(id, node.children(), generator))));
            }
        }
        return result;
    }

    private void rejectTemplates(ScreenReader.Node node) {
        // require() makes an unknown tag in generator output fail with its location as well.
        if (Set.of(ScreenTag.Role.DOCUMENT, ScreenTag.Role.PLACEHOLDER, ScreenTag.Role.FILL)
                .contains(tags.require(node).role()))
            throw error(node, "Generators must return ordinary screen elements");
        node.children().forEach(this::rejectTemplates);
    }

    private static ScreenException error(ScreenReader.Node node, String message) {
        return new ScreenException(node.source(), node.line(), message);
    }
}
