/*
 * Keeps an insertion-ordered map from XML qualified names to screen tags, plus a schema compiled
 * lazily from a snapshot of that map. Registering or replacing a tag first checks that the table
 * is not frozen and that the name is usable, then clears the cached schema so the next schema()
 * call recompiles it. freeze() compiles the schema and only then blocks further writes. Lookups by
 * reader node turn an unknown-name failure into a ScreenException that carries the node's source
 * and line.
 */
package zone.moddev.mc.lib.gui.load;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.validation.Schema;

/// Name-indexed registry of screen tags and their compiled schema.
public final class ScreenTags {

    /**
     * Shared registry, prefilled through builtins() when the class initialises.
     */
    public static final ScreenTags GLOBAL = builtins();

    private final Map<QName, ScreenTag<?>> tags = new LinkedHashMap<>();

    /**
     * Cached compilation of the current tags. Null means it has not been compiled yet or a later
     * register or replace has made it stale.
     */
    private Schema schema;

    /**
     * Once set, writable() rejects every register and replace call. Nothing in this class clears
     * it again.
     */
    private boolean frozen;

    public static ScreenTags builtins() {
        var registry = new ScreenTags();
        BuiltinElements.register(registry);
        return registry;
    }

    /// Constructs a mmdlib screen-language qualified name.
    public static QName name(String local) {
        return new QName("https://moddev.zone/mmdlib/screen", ScreenSchemas.name(local));
    }

    /// Registers a tag under its canonical mmdlib screen-language name.
    public synchronized void register(String local, ScreenTag<?> tag) {
        register(name(local), tag);
    }

    public synchronized void register(QName name, ScreenTag<?> tag) {
        writable();
        checkName(name);
        // putIfAbsent makes a second registration under the same name fail rather than overwrite.
        // A null tag fails in requireNonNull before the map changes.
        if (tags.putIfAbsent(name, Objects.requireNonNull(tag)) != null)
            throw new IllegalArgumentException("Duplicate screen tag: " + name);
        schema = null;
    }

    /// Replaces an already registered tag under the same name.
    public synchronized void replace(QName name, ScreenTag<?> tag) {
        writable();
        checkName(name);
        if (!tags.containsKey(name))
            throw new IllegalArgumentException("Unknown screen tag: " + name);
        tags.put(name, Objects.requireNonNull(tag));
        schema = null;
    }

    private static void checkName(QName name) {
        ScreenSchemas.name(name.getLocalPart());
        if (name.getNamespaceURI().isEmpty())
            throw new IllegalArgumentException("Screen tags require an XML namespace");
        // Beyond the empty-namespace check, names may not use the namespaces reserved by XML
        // itself or by XML Schema.
        if (Set.of(XMLConstants.W3C_XML_SCHEMA_NS_URI, XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI,
                XMLConstants.XML_NS_URI, XMLConstants.XMLNS_ATTRIBUTE_NS_URI).contains(name.getNamespaceURI()))
            throw new IllegalArgumentException("Reserved XML namespace: " + name.getNamespaceURI());
    }

    private void writable() {
        if (frozen)
            throw new IllegalStateException("Screen tags are frozen; register during mod construction");
    }

    public synchronized ScreenTag<?> require(QName name) {
        var tag = tags.get(name);
        if (tag == null) throw new IllegalArgumentException("Unknown screen tag: " + name);
        return tag;
    }

    /// Reports an unknown tag at the reader's source location.
    public ScreenTag<?> require(ScreenReader.Node node) {
        // Converts the IllegalArgumentException from the name lookup into a ScreenException that
        // points at the node's source and line.
        try {
            return require(node.tag());
        } catch (IllegalArgumentException failure) {
            throw new ScreenException(node.source(), node.line(), failure.getMessage(), failure);
        }
    }

    public boolean is(ScreenReader.Node node, ScreenTag.Role role) {
        return require(node).role() == role;
    }

    /// Compiles the schema and freezes the table against further changes.
    public synchronized void freeze() {
        // Compilation runs before the flag is set, so if it throws, the registry stays writable.
        schema();
        frozen = true;
    }

    synchronized Schema schema() {
        // Compiles from an immutable copy, so the schema reflects the tags as they were at this
        // call.
        if (schema == null) schema = ScreenSchemas.compile(Map.copyOf(tags));
        return schema;
    }
}
