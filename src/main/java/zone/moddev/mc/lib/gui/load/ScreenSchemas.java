/*
 * Holds the attribute and child specs of the built-in screen tags in a compact string notation,
 * and parses them into ScreenAttribute maps and ScreenTag builders. compile turns a whole table of
 * tags into an XML Schema by writing one XSD document per namespace. Each document imports the
 * others and defines its own copy of the shared simple types. The first document goes to a
 * SchemaFactory whose resolver serves the rest from memory by namespace. builtin throws for
 * unknown tag names and name throws for malformed names, so a bad spec fails while it is parsed.
 */
package zone.moddev.mc.lib.gui.load;

import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.ls.DOMImplementationLS;
import org.xml.sax.SAXException;

/// The attributes and children of the built-in tags, and the XSD compiled from a tag table.
public final class ScreenSchemas {
    /// The namespace of the built-in screen tags (the one of [ScreenTags#name]).
    static final String NAMESPACE = "https://moddev.zone/mmdlib/screen";

    /**
     * A letter or underscore first, then letters, digits, underscores, dots or hyphens; colons are
     * excluded, so prefixed names fail.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.-]*");
    private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

    /// Attribute specs: `name[!][:type][=default]`; `!` is required, the type is xs:string unless given,
    /// `a|b|c` is a choice. Types: int, boolean, float (XSD) and pixels, length, color, resource, resources.
    static final Map<String, ScreenAttribute> COMMON = attributes("id value max tooltip tooltip-fallback tooltip-shift"
            + " tooltip-shift-fallback hover-shows interaction-target on-click:resource on-right-click:resource"
            + " on-shift-click:resource on-shift-right-click:resource click-sound:resource on-hover:resource"
            + " interaction:resource jei-recipes:resources offset-x:pixels offset-y:pixels");

    /**
     * Shared by every slot-like tag: index is a required int, size and kind are choices with
     * defaults, and item-size defaults to 16.
     */
    private static final String SLOT = "index!:int size:normal|large=normal kind:normal|upgrade|ghost=normal tint:color"
            + " icon:resource background:resource ghost-alpha:float icon-atlas:resource item-size:pixels=16";
    /**
     * Shared by gauges and meters; length accepts fill as well as the forms of pixels.
     */
    private static final String ORIENTATION = "orientation:vertical|horizontal=vertical length!:length";
    private static final String DIRECTION = "direction:right|left|up|down=right";
    private static final String SIZE = "width!:pixels height!:pixels";

    /// The simple types the attribute types name, defined in each generated schema document.
    private static final String TYPES = """
            <xs:simpleType name="pixels"><xs:restriction base="xs:token"><xs:pattern value="-?[0-9]+|-?[0-9]*\\.?[0-9]+s"/></xs:restriction></xs:simpleType>
            <xs:simpleType name="length"><xs:restriction base="xs:token"><xs:pattern value="fill|-?[0-9]+|-?[0-9]*\\.?[0-9]+s"/></xs:restriction></xs:simpleType>
            <xs:simpleType name="color"><xs:restriction base="xs:token"><xs:pattern value="#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})"/></xs:restriction></xs:simpleType>
            <xs:simpleType name="resource"><xs:restriction base="xs:token"><xs:pattern value="([a-z0-9_.\\-]+:)?[a-z0-9_.\\-/]+"/></xs:restriction></xs:simpleType>
            <xs:simpleType name="resources"><xs:list itemType="%s:resource"/></xs:simpleType>
            """;

    private ScreenSchemas() {
    }

    /// Checks one tag, attribute or group name and returns it.
    public static String name(String local) {
        // null, an empty string, "1abc" and "a:b" all throw.
        if (local == null || !NAME.matcher(local).matches())
            throw new IllegalArgumentException("Invalid screen tag or attribute name: '" + local + "'");
        return local;
    }

    /// Describes one built-in tag with the attributes and children its factory in [BuiltinElements] reads.
    public static <T> ScreenTag<T> builtin(String local, Class<T> type, Function<ScreenXml, T> read,
                                           ScreenTag.Role role, String... groups) {
        // Each case gives attribute specs, then child specs. A child token is a bare name such as
        // widget, passed to children as a string, or an @ name, passed as a QName in NAMESPACE. A
        // trailing * allows any count, + one or more, and no suffix exactly one.
        String[] spec = switch (local) {
            case "screen" -> new String[] {"title title-fallback block-entity inventory:default|none extends:resource"
                    + " abstract:boolean", "widget* dock* controls* @fill*"};
            case "property" -> new String[] {"name! value!", ""};
            case "cycle-mode" -> new String[] {"value!:int icon!:resource label! label-fallback tooltip tooltip-fallback"
                    + " action!:resource", ""};
            case "placeholder" -> new String[] {"name! generator:resource required:boolean default-filter:resource", ""};
            case "fill" -> new String[] {"name! generator:resource", ""};
            case "vbox", "hbox" -> new String[] {"padding:pixels=0 spacing:pixels=0 align:start|center|end=start", "widget*"};
            case "spacer", "player-inventory", "player-armour", "player-offhand" -> new String[] {"", ""};
            case "inventory-controls" -> new String[] {"", "buttons*"};
            case "custom" -> new String[] {"type!:resource " + SIZE, "@property*"};
            case "group" -> new String[] {"label label-fallback tint:color padding:pixels=0", "widget*"};
            case "inventory" -> new String[] {"storage! columns!:int spacing:pixels=0 count:int slot-icon:resource"
                    + " slot-tooltip selection-color:color", "slots*"};
            case "slot", "item-slot", "ghost-slot" -> new String[] {SLOT, ""};
            case "upgrade-slot" -> new String[] {SLOT + " item-tag!:resource max-stack-size:int", ""};
            case "gauge" -> new String[] {ORIENTATION + " color:color tank:int drain-button:boolean", ""};
            case "fluid-tank" -> new String[] {ORIENTATION + " color:color tank!:int drain-button:boolean", ""};
            case "energy-gauge" -> new String[] {ORIENTATION + " color:color=#D85B5B", ""};
            case "meter" -> new String[] {ORIENTATION + " thickness!:int color!:color segment:pixels=1 gap:pixels=0"
                    + " gap-color:color", ""};
            case "sprite" -> new String[] {"sprite!:resource tint:color " + SIZE, ""};
            case "animated-sprite" -> new String[] {"frames!:resources tint:color ticks-per-frame!:int loop:boolean "
                    + SIZE, ""};
            case "progress-sprite" -> new String[] {"background!:resource foreground!:resource tint:color"
                    + " background-tint:color " + DIRECTION + " " + SIZE, ""};
            case "coloured-group" -> new String[] {"color!:color", "widget"};
            case "progress" -> new String[] {"icon:resource processor-key " + DIRECTION, ""};
            case "label" -> new String[] {"text text-fallback variable width:pixels height:pixels"
                    + " translate-lines:boolean=false", ""};
            case "entity-portrait" -> new String[] {"variable! empty-text empty-text-fallback " + SIZE, ""};
            case "processor-button" -> new String[] {"processor-key text text-fallback flat:boolean", ""};
            case "working-area-button" -> new String[] {"processor-key", ""};
            case "recipe-selector" -> new String[] {"processor-key!", ""};
            case "button" -> new String[] {"text text-fallback icon:resource shows icons:resources value-labels"
                    + " flat:boolean processor enabled-when", ""};
            case "cycle-button" -> new String[] {"variable!", "@cycle-mode*"};
            case "checkbox", "radio" -> new String[] {"text! text-fallback", ""};
            case "radio-group" -> new String[] {"label label-fallback", "radios*"};
            case "context" -> new String[] {"", "views*"};
            case "view" -> new String[] {"title title-fallback", "widget*"};
            case "side-config" -> new String[] {"groups!", ""};
            case "upgrades-drawer" -> new String[] {"", "widget*"};
            case "side-tab" -> new String[] {"edge:left|right=right", "widget*"};
            case "popout" -> new String[] {"kind:info|warning|error=info icon:resource edge:left|right=right text"
                    + " text-fallback", ""};
            case "machine-upgrades" -> new String[] {"storage", ""};
            default -> throw new IllegalArgumentException("Not a built-in screen tag: " + local);
        };
        var tag = ScreenTag.builder(role, type, read).groups(groups);
        attributes(spec[0]).forEach(tag::attribute);
        for (var child : spec[1].split(" ")) {
            if (child.isEmpty()) continue;
            // Traces: "@fill*" gives min 0, max unbounded and QName fill in NAMESPACE; "widget"
            // gives exactly one widget.
            var count = child.charAt(child.length() - 1);
            var min = count == '*' ? 0 : 1;
            var max = count == '*' || count == '+' ? Integer.MAX_VALUE : 1;
            var name = min == 1 && max == 1 ? child : child.substring(0, child.length() - 1);
            if (name.startsWith("@")) tag.children(new QName(NAMESPACE, name.substring(1)), min, max);
            else tag.children(name, min, max);
        }
        return tag.build();
    }

    private static Map<String, ScreenAttribute> attributes(String specs) {
        var result = new LinkedHashMap<String, ScreenAttribute>();
        // Trace of "size:normal|large=normal": default normal, head size:normal|large, type
        // normal|large, name size, choices normal and large. Trace of "index!:int": no default,
        // required, type xs:int, key index. The default is split off first, so a colon inside it
        // is kept.
        for (var spec : specs.split(" ")) {
            if (spec.isEmpty()) continue;
            var value = spec.indexOf('=') < 0 ? null : spec.substring(spec.indexOf('=') + 1);
            var head = value == null ? spec : spec.substring(0, spec.indexOf('='));
            var type = head.indexOf(':') < 0 ? "string" : head.substring(head.indexOf(':') + 1);
            var name = head.indexOf(':') < 0 ? head : head.substring(0, head.indexOf(':'));
            var required = name.endsWith("!");
            var choices = type.contains("|") ? List.of(type.split("\\|")) : List.<String>of();
            if (!choices.isEmpty()) type = "xs:string";
            else if (List.of("string", "int", "boolean", "float").contains(type)) type = "xs:" + type;
            // The ! is stripped before the check, so the key is the bare name; a repeated name
            // replaces the earlier entry.
            result.put(name(required ? name.substring(0, name.length() - 1) : name),
                    new ScreenAttribute(type, required, value, choices));
        }
        return Collections.unmodifiableMap(result);
    }

    /// Generates one XSD document per namespace from the tags and compiles them into one schema.
    public static Schema compile(Map<QName, ScreenTag<?>> tags) {
        // Prefixes n0, n1… follow sorted namespace order, so the same table always gives the same
        // documents.
        var prefixes = new LinkedHashMap<String, String>();
        tags.keySet().stream().map(QName::getNamespaceURI).distinct().sorted()
                .forEach(namespace -> prefixes.put(namespace, "n" + prefixes.size()));
        var documents = new LinkedHashMap<String, String>();
        for (var namespace : prefixes.keySet()) {
            var xsd = new StringBuilder("<xs:schema xmlns:xs=\"" + XS + "\" elementFormDefault=\"qualified\""
                    + " targetNamespace=\"" + escape(namespace) + "\"");
            // Every namespace is declared in every document, so element refs can point at tags of
            // any namespace.
            prefixes.forEach((uri, prefix) -> xsd.append(" xmlns:").append(prefix).append("=\"").append(escape(uri)).append('"'));
            xsd.append(">\n");
            // The imports carry no schemaLocation; the resolver set below answers them by
            // namespace.
            prefixes.keySet().stream().filter(uri -> !uri.equals(namespace))
                    .forEach(uri -> xsd.append("<xs:import namespace=\"").append(escape(uri)).append("\"/>\n"));
            // Each document's resources list refers to the resource type of that same document's
            // namespace.
            xsd.append(TYPES.formatted(prefixes.get(namespace)));
            tags.forEach((name, tag) -> {
                if (name.getNamespaceURI().equals(namespace)) element(xsd, name, tag, tags, prefixes);
            });
            documents.put(namespace, xsd.append("</xs:schema>\n").toString());
        }
        try {
            var factory = SchemaFactory.newInstance(XS);
            // An empty table still gives a Schema, compiled from an empty schema document.
            if (documents.isEmpty()) return factory.newSchema(new StreamSource(new StringReader(
                    "<xs:schema xmlns:xs=\"" + XS + "\"/>")));
            var ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
            // Answers imports from the in-memory documents; other namespaces get null, and the
            // factory resolves those itself.
            factory.setResourceResolver((type, namespace, publicId, systemId, base) -> {
                if (!documents.containsKey(namespace)) return null;
                var input = ls.createLSInput();
                input.setStringData(documents.get(namespace));
                input.setSystemId("screen-schema:" + namespace);
                return input;
            });
            // Only the first document is passed in; every other document is imported from it,
            // since each one imports all the rest.
            var first = documents.keySet().iterator().next();
            return factory.newSchema(new StreamSource(new StringReader(documents.get(first)), "screen-schema:" + first));
        } catch (SAXException | ParserConfigurationException failure) {
            throw new IllegalStateException("Cannot compile the screen schema: " + failure.getMessage(), failure);
        }
    }

    private static void element(StringBuilder xsd, QName name, ScreenTag<?> tag, Map<QName, ScreenTag<?>> tags,
                                Map<String, String> prefixes) {
        // True for placeholder and fill tags.
        var template = tag.role() == ScreenTag.Role.PLACEHOLDER || tag.role() == ScreenTag.Role.FILL;
        // Placeholders and fills hold any elements and stand anywhere children may: the expanded tree is checked again.
        var allowed = new LinkedHashSet<QName>();
        // A template allows any element or placeholder tag, but not fills. An ordinary tag allows
        // a child its specs accept, plus placeholders whenever it has any child spec at all.
        tags.forEach((child, type) -> {
            if (template ? type.role() == ScreenTag.Role.ELEMENT || type.role() == ScreenTag.Role.PLACEHOLDER
                    : type.role() == ScreenTag.Role.PLACEHOLDER && !tag.children().isEmpty()
                    || tag.children().stream().anyMatch(spec -> spec.accepts(child, type)))
                allowed.add(child);
        });
        // A spec naming a tag absent from the table throws with the parent's name; specs with a
        // null tag are skipped.
        tag.children().stream().filter(spec -> spec.tag() != null && !tags.containsKey(spec.tag())).findAny()
                .ifPresent(spec -> {
                    throw new IllegalArgumentException("<" + name.getLocalPart() + "> names an unknown child tag " + spec.tag());
                });
        // The summed bounds apply to one xs:choice, so child order is free and only total counts
        // are checked. Screen's widget*, dock*, controls* and @fill* give 0 to unbounded;
        // coloured-group's widget gives exactly one.
        long min = template ? 0 : tag.children().stream().mapToLong(ScreenTag.Children::min).sum();
        // Summing in long cannot overflow; any total at or above Integer.MAX_VALUE is written as
        // unbounded.
        long max = template ? Integer.MAX_VALUE : tag.children().stream().mapToLong(ScreenTag.Children::max).sum();
        xsd.append("<xs:element name=\"").append(name.getLocalPart()).append("\"><xs:complexType>");
        // With no allowed children the complexType is empty, which permits no child elements.
        if (!allowed.isEmpty()) {
            xsd.append("<xs:choice minOccurs=\"").append(min).append("\" maxOccurs=\"")
                    .append(max >= Integer.MAX_VALUE ? "unbounded" : Long.toString(max)).append("\">");
            allowed.forEach(child -> xsd.append("<xs:element ref=\"").append(prefixes.get(child.getNamespaceURI()))
                    .append(':').append(child.getLocalPart()).append("\"/>"));
            xsd.append("</xs:choice>");
        }
        tag.attributes().forEach((attribute, spec) -> {
            // A type with a colon, such as xs:int, stays as it is; a bare one gets the tag's
            // namespace prefix, where TYPES defines it.
            var type = spec.type().contains(":") ? spec.type() : prefixes.get(name.getNamespaceURI()) + ":" + spec.type();
            xsd.append("\n  <xs:attribute name=\"").append(attribute).append('"');
            if (spec.required()) xsd.append(" use=\"required\"");
            if (spec.defaultValue() != null) xsd.append(" default=\"").append(escape(spec.defaultValue())).append('"');
            if (spec.choices().isEmpty()) {
                xsd.append(" type=\"").append(type).append("\"/>");
                return;
            }
            // Choices become an enumeration restricting xs:string, e.g. kind gives normal, upgrade
            // and ghost.
            xsd.append("><xs:simpleType><xs:restriction base=\"").append(type).append("\">");
            spec.choices().forEach(choice -> xsd.append("<xs:enumeration value=\"").append(escape(choice)).append("\"/>"));
            xsd.append("</xs:restriction></xs:simpleType></xs:attribute>");
        });
        // Templates accept any attribute without checking its name or type.
        if (template) xsd.append("<xs:anyAttribute processContents=\"skip\"/>");
        xsd.append("</xs:complexType></xs:element>\n");
    }

    private static String escape(String text) {
        // Covers the characters that would break a double-quoted attribute value or the markup
        // around it.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
