/*
 * Rewrites a machine node whose <parts> child lists inventories, tanks, processors and energy into
 * the equivalent <layout> and <storage> children. expand removes <parts> and walks its children
 * once, collecting layout references and storage entries in local lists. It then rebuilds the
 * machine node with the new children. Storage entries merge into the machine's existing <storage>,
 * and new group ids fall back to those of the base machine's storage. Every generated node goes
 * through node, which keeps the source position of an origin node.
 */
package zone.moddev.mc.lib.machine.definition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zone.moddev.mc.lib.gui.load.ScreenReader;

final class MachineParts {
    private MachineParts() {
    }

    /**
     * Returns the machine unchanged when it has no <parts>; base may be null, in which case new
     * storage groups use their own names as ids.
     */
    static ScreenReader.Node expand(ScreenReader.Node machine, ScreenReader.Node base) {
        ScreenReader.Node parts = MachineDefinitions.optional(machine, "parts");
        if (parts == null) {
            return machine;
        }
        // <parts> must share the machine's namespace and carry no attributes, and it cannot sit
        // beside an explicit <layout>, because expand generates the layout itself.
        if (!parts.namespace().equals(machine.namespace()) || !parts.attributes().isEmpty()) {
            throw MachineDefinitions.error(parts, "Expected <parts> with no attributes");
        }
        if (MachineDefinitions.optional(machine, "layout") != null) {
            throw MachineDefinitions.error(parts, "A machine cannot declare both parts and layout");
        }

        // Processor parts are reinserted where <parts> stood, and position++ keeps them in
        // declaration order.
        ArrayList<ScreenReader.Node> children = new ArrayList<>(machine.children());
        int position = children.indexOf(parts);
        children.remove(position);

        ArrayList<ScreenReader.Node> layout = new ArrayList<>();
        ArrayList<ScreenReader.Node> items = new ArrayList<>();
        ArrayList<ScreenReader.Node> tanks = new ArrayList<>();
        ScreenReader.Node energy = null;

        for (ScreenReader.Node part : parts.children()) {
            if (!part.namespace().equals(parts.namespace()) || !part.children().isEmpty()) {
                throw MachineDefinitions.error(part, "Expected a machine part without children");
            }

            switch (part.name()) {
                case "inventory" -> {
                    // columns belongs to the layout, not to storage, so it moves to the reference,
                    // and count defaults to 1. Example: <inventory id="in" columns="3"/> gives
                    // storage slots{id=in, count=1} and layout inventory{ref=in, columns=3}.
                    LinkedHashMap<String, String> attrs = new LinkedHashMap<>(part.attributes());
                    String columns = attrs.remove("columns");
                    attrs.putIfAbsent("count", "1");
                    items.add(node(part, "slots", attrs, List.of()));
                    layout.add(reference(part, MachineDefinitions.required(part, "id"), "columns", columns));
                }
                case "tank", "tanks" -> {
                    LinkedHashMap<String, String> attrs = new LinkedHashMap<>(part.attributes());
                    // tooltip likewise moves to the layout, while the storage entry keeps the
                    // part's own name and remaining attributes.
                    String tooltip = attrs.remove("tooltip");
                    tanks.add(node(part, part.name(), attrs, List.of()));
                    String id = MachineDefinitions.required(part, "id");
                    if (part.name().equals("tanks")) {
                        int count = (int) MachineDefinitions.number(part, "count", 1L, 16L);
                        // A tanks part gets one layout reference per index: id "out" with count 3
                        // gives tank refs out/0, out/1 and out/2.
                        for (int i = 0; i < count; i++) {
                            layout.add(reference(part, id + "/" + i, "tooltip", tooltip));
                        }
                    } else {
                        layout.add(reference(part, id, "tooltip", tooltip));
                    }
                }
                case "processor" -> {
                    // The processor part itself stays among the machine's children, and the layout
                    // only refers to it by id.
                    children.add(position++, part);
                    layout.add(node(part, "processor", Map.of("ref", MachineDefinitions.required(part, "id")), List.of()));
                }
                case "energy" -> {
                    // Without attributes the energy part adds only the layout entry; with
                    // attributes it also defines a storage energy group whose id defaults to
                    // "energy", and a later such part replaces an earlier one.
                    if (!part.attributes().isEmpty()) {
                        LinkedHashMap<String, String> attrs = new LinkedHashMap<>(part.attributes());
                        attrs.putIfAbsent("id", "energy");
                        energy = node(part, "energy", attrs, List.of());
                    }
                    layout.add(node(part, "energy", Map.of(), List.of()));
                }
                default -> throw MachineDefinitions.error(part, "Unknown machine part " + part.name());
            }
        }

        // The generated layout is appended after the other children and carries the position of
        // <parts>.
        children.add(node(parts, "layout", Map.of(), layout));
        // Storage is rebuilt only when some part stored something; otherwise an existing <storage>
        // child is left as it is.
        if (!items.isEmpty() || !tanks.isEmpty() || energy != null) {
            ScreenReader.Node storage = MachineDefinitions.optional(machine, "storage");
            ScreenReader.Node inherited = base == null ? null : MachineDefinitions.optional(base, "storage");
            ArrayList<ScreenReader.Node> groups = new ArrayList<>(storage == null ? List.of() : storage.children());

            append(groups, storage, inherited, "items", items);
            append(groups, storage, inherited, "fluids", tanks);
            if (energy != null) {
                groups.add(energy);
            }

            // An existing <storage> is replaced by the merged copy, which keeps its attributes;
            // otherwise a new one takes its position from <parts>.
            if (storage != null) {
                children.remove(storage);
            }
            children.add(node(storage == null ? parts : storage, "storage", storage == null ? Map.of() : storage.attributes(), groups));
        }
        return node(machine, "machine", machine.attributes(), children);
    }

    private static ScreenReader.Node reference(ScreenReader.Node part, String id, String option, String value) {
        // Map.of rejects null values, so the option is added only when the part gave it.
        Map<String, String> attrs = value == null ? Map.of("ref", id) : Map.of("ref", id, option, value);
        // Tanks parts expand into single tank references.
        return node(part, part.name().equals("tanks") ? "tank" : part.name(), attrs, List.of());
    }

    private static void append(List<ScreenReader.Node> groups, ScreenReader.Node storage, ScreenReader.Node base, String name, List<ScreenReader.Node> parts) {
        if (parts.isEmpty()) {
            return;
        }
        // A group of the same name already declared in this machine's storage gets the parts
        // appended to its children, at its original index.
        ScreenReader.Node current = storage == null ? null : MachineDefinitions.optional(storage, name);
        if (current != null) {
            ArrayList<ScreenReader.Node> children = new ArrayList<>(current.children());
            children.addAll(parts);
            groups.set(groups.indexOf(current), node(current, name, current.attributes(), children));
            return;
        }
        // Otherwise a new group is added. Its id comes from the base machine's group of that name,
        // so <fluids id="tanks"> in the base gives the new group the id "tanks"; without such a
        // group, the id is the group name.
        ScreenReader.Node inherited = base == null ? null : MachineDefinitions.optional(base, name);
        String id = inherited == null ? name : inherited.attributes().getOrDefault("id", name);
        // parts is non-empty here, so getFirst gives the origin.
        groups.add(node(parts.getFirst(), name, Map.of("id", id), parts));
    }

    /**
     * Attributes and children are copied into immutable collections. Source, line and namespace
     * come from origin, so errors on generated nodes point at the declaration they came from.
     */
    private static ScreenReader.Node node(ScreenReader.Node origin, String name, Map<String, String> attrs, List<ScreenReader.Node> children) {
        return new ScreenReader.Node(name, Map.copyOf(attrs), List.copyOf(children), origin.source(), origin.line(), origin.namespace());
    }
}
