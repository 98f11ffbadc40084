/*
 * Holds an immutable GUI screen document. The canonical constructor copies the lists and origins,
 * and the shorter constructors add player inventory elements when playerInventory is set and
 * otherwise empty origins. forEach and elements walk every tree parent-first, in order body, tabs,
 * implicit, and find returns the first id match in that order. fingerprint hashes a text model of
 * the structure and of the synchronized values with SHA-256.
 */
package zone.moddev.mc.lib.gui.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.model.containers.PlayerInventoryElement;
import zone.moddev.mc.lib.gui.sync.SynchronizedElement;

/** A GUI screen document made of body, tab and implicit elements. */
public record Screen(
        ResourceLocation id,
        String source,
        Text title,
        String blockEntity,
        boolean playerInventory,
        List<Element> body,
        List<Element> tabs,
        Map<Common, String> origins,
        List<Element> implicitElements
) {
    public Screen {
        body = List.copyOf(body);
        tabs = List.copyOf(tabs);
        implicitElements = List.copyOf(implicitElements);
        // The copy keys origins by identity, so source(Common) only finds an origin when given the
        // same Common instance, not an equal one.
        origins = Collections.unmodifiableMap(new IdentityHashMap<>(origins));
    }

    public Screen(
            ResourceLocation id, String source, Text title, String blockEntity,
            boolean playerInventory, List<Element> body, List<Element> tabs,
            Map<Common, String> origins) {
        // Implicit elements are derived from body and tabs only when playerInventory is true.
        this(id, source, title, blockEntity, playerInventory, body, tabs, origins,
                playerInventory ? PlayerInventoryElement.defaults(body, tabs) : List.of());
    }

    public Screen(
            ResourceLocation id, String source, Text title, String blockEntity,
            boolean playerInventory, List<Element> body, List<Element> tabs) {
        this(id, source, title, blockEntity, playerInventory, body, tabs, Map.of());
    }

    /**
     * A common without a recorded origin falls back to the screen-wide source.
     */
    public String source(Common common) { return origins.getOrDefault(common, source); }

    public void forEach(Consumer<Element> visitor) {
        body.forEach(root -> visit(root, visitor));
        tabs.forEach(root -> visit(root, visitor));
        implicitElements.forEach(root -> visit(root, visitor));
    }

    /**
     * Each call builds a fresh list, and find and fingerprint call it every time, so their cost
     * grows with element count.
     */
    public List<Element> elements() {
        ArrayList<Element> elements = new ArrayList<>();
        forEach(elements::add);
        return elements;
    }

    /** Finds the first element with the given id across body, tab and implicit elements. */
    public Optional<Element> find(String id) {
        // With duplicate ids, the first in traversal order wins: body before tabs before implicit
        // elements.
        return elements().stream().filter(element -> element.common().id().filter(id::equals).isPresent()).findFirst();
    }

    public String fingerprint() {
        // The model relies on toString of the records and elements plus class names, and it lists
        // each synchronized value's id, maxBytes and affectsLayout ("-" for other elements), so
        // changing any of these changes the fingerprint.
        String model = "equipment-v2|" + id + "|" + title + "|" + blockEntity + "|" + playerInventory
                + "|" + body + "|" + tabs + "|implicit:" + implicitElements
                + "|element-types:" + elements().stream().map(element -> element.getClass().getName()).toList()
                + "|state:" + elements().stream().map(element -> element instanceof SynchronizedElement synchronizedElement
                ? synchronizedElement.synchronizedValues().stream()
                        .map(value -> value.id() + "/" + value.maxBytes() + "/" + value.affectsLayout())
                        .toList().toString()
                : "-").toList();
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(model.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch marks a state that cannot
            // arise.
            throw new AssertionError(impossible);
        }
    }

    /**
     * Parent-first traversal: a node is visited before its children.
     */
    private static void visit(Element element, Consumer<Element> visitor) {
        visitor.accept(element);
        element.children().forEach(child -> visit(child, visitor));
    }
}
