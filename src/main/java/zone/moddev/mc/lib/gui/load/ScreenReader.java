package zone.moddev.mc.lib.gui.load;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.ValidatorHandler;

import net.minecraft.resources.ResourceLocation;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.model.Screen;

/// Reads screen and machine XML into nodes that keep their source, line and namespace,
/// and checks node trees against the schema of a tag table.
public final class ScreenReader {

    private ScreenReader() {
    }

    /// One XML element. Content is elements only; text is rejected when read.
    public record Node(String name, Map<String, String> attributes, List<Node> children, String source, int line,
                       String namespace) {
        /**
         * Attributes are copied in their original order and children into an immutable list, so
         * later changes to the caller's map or list never reach the node; List.copyOf also rejects
         * null children.
         */
        public Node {
            Objects.requireNonNull(name);
            attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
            children = List.copyOf(children);
            Objects.requireNonNull(source);
            Objects.requireNonNull(namespace);
        }

        /// A node of the screen language, as generators write them.
        public Node(String name, Map<String, String> attributes, List<Node> children, String source, int line) {
            // Generators write only screen-language nodes, so the namespace is fixed to the screen
            // schema's.
            this(name, attributes, children, source, line, ScreenSchemas.NAMESPACE);
        }

        public QName tag() {
            return new QName(namespace, name);
        }

        public Node withChildren(List<Node> children) {
            return new Node(name, attributes, children, source, line, namespace);
        }
    }

    /// Parses one screen file, checks it against the tags' schema and fills default attributes.
    public static Node parse(String source, InputStream input, ScreenTags tags) throws IOException {
        // The defaults come from validateExpanded, so a parsed screen already carries every
        // default attribute value.
        return validateExpanded(parseMachine(source, input), tags);
    }

    /// Parses any XML file of the library (machines, structures) into nodes, without a schema.
    public static Node parseMachine(String source, InputStream input) throws IOException {
        var handler = new Reader(source);
        try {
            var factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // A DOCTYPE makes parsing fail, so no entity or external DTD can be declared.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            var in = new InputSource(input);
            // The source becomes the system id, so the parser's own messages name the file.
            in.setSystemId(source);
            factory.newSAXParser().parse(in, handler);
            return handler.root;
        } catch (SAXParseException failure) {
            throw new ScreenException(source, failure.getLineNumber(), failure.getMessage(), failure);
        } catch (SAXException | ParserConfigurationException failure) {
            throw new ScreenException(source, 0, failure.getMessage(), failure);
        }
    }

    /// Checks a node tree (parsed, embedded or expanded) against the tags' schema
    /// and returns it with the schema's default attribute values filled in.
    public static Node validateExpanded(Node root, ScreenTags tags) {
        // Every node in the tree goes through tags.require before the schema sees a single event.
        known(root, tags);
        ValidatorHandler validator = tags.schema().newValidatorHandler();
        var errors = new ArrayList<String>();
        // Errors are collected, not thrown, so fail can join them and report them at the node
        // being checked.
        validator.setErrorHandler(new DefaultHandler() {
            @Override public void error(SAXParseException failure) { errors.add(failure.getMessage()); }
            @Override public void fatalError(SAXParseException failure) { errors.add(failure.getMessage()); }
        });
        try {
            validator.startDocument();
            validate(validator, root, errors);
            validator.endDocument();
        } catch (SAXException failure) {
            throw new ScreenException(root.source(), root.line(), failure.getMessage(), failure);
        }
        // Defaults are filled only after the tree passed, so the schema checks only the attributes
        // actually written.
        return defaults(root, tags);
    }

    /// Builds the screen of an expanded document and runs the checks that need the whole screen.
    public static Screen build(ResourceLocation id, Node node, WidgetTypes widgets, ScreenTags tags) {
        var root = validateExpanded(node, tags);
        var screen = new ScreenXml(id, root, widgets, tags).read(root, Screen.class);
        ScreenValidation.check(screen, widgets);
        return screen;
    }

    /// Reads one stand-alone screen file with the global tags and widgets.
    public static Screen read(ResourceLocation id, String source, InputStream input) throws IOException {
        var definitions = Map.of(id, parse(source, input, ScreenTags.GLOBAL));
        return build(id, new ScreenTemplates(definitions).expand(id), WidgetTypes.GLOBAL, ScreenTags.GLOBAL);
    }

    private static void known(Node node, ScreenTags tags) {
        tags.require(node);
        node.children().forEach(child -> known(child, tags));
    }

    private static void validate(ValidatorHandler validator, Node node, List<String> errors) throws SAXException {
        var attributes = new AttributesImpl();
        // Attributes go in without a namespace, matching Reader, which keeps only unqualified
        // ones.
        node.attributes().forEach((name, value) -> attributes.addAttribute("", name, name, "CDATA", value));
        validator.startElement(node.namespace(), node.name(), node.name(), attributes);
        // Checked after the start event, so attribute errors point at this node, and again after
        // the end event, so content errors such as a missing child point at this element's start
        // line, not at a later sibling.
        fail(node, errors);
        for (var child : node.children()) validate(validator, child, errors);
        validator.endElement(node.namespace(), node.name(), node.name());
        fail(node, errors);
    }

    private static void fail(Node node, List<String> errors) {
        // A bad value gets two messages, one with the allowed values and one naming the attribute: keep both
        if (errors.isEmpty()) return;
        // Duplicates are dropped, then validator noise removed: the "cvc-...: " code prefix,
        // quoted namespace prefixes before a colon, the braces in '{name}' and anonymous type
        // names. For example "cvc-enumeration-valid: Value 'x' ..." becomes "Value 'x' ...".
        var message = String.join(" ", errors.stream().distinct().map(error -> error.replaceFirst("^cvc-[\\w.-]+: ", "")
                .replaceAll("\"[^\"]*\":", "").replaceAll("'\\{([^,}]*)}'", "'$1'")
                .replaceAll(", '#AnonType_[^']*'", "")).toList());
        throw new ScreenException(node.source(), node.line(), message);
    }

    private static Node defaults(Node node, ScreenTags tags) {
        var attributes = new LinkedHashMap<>(node.attributes());
        tags.require(node).attributes().forEach((name, attribute) -> {
            // Written attributes win; a default only fills an attribute the node lacks.
            if (attribute.defaultValue() != null) attributes.putIfAbsent(name, attribute.defaultValue());
        });
        return new Node(node.name(), attributes, node.children().stream().map(child -> defaults(child, tags)).toList(),
                node.source(), node.line(), node.namespace());
    }

    /// Builds nodes from SAX events, each with the line its start tag ends on.
    private static final class Reader extends DefaultHandler {
        private final String source;
        /**
         * Elements not yet closed, the innermost on top.
         */
        private final Deque<Open> open = new ArrayDeque<>();
        private Locator locator;
        private Node root;

        private record Open(String namespace, String name, Map<String, String> attributes, int line, List<Node> children) {
        }

        Reader(String source) {
            this.source = source;
        }

        @Override public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override public void startElement(String uri, String local, String qName, Attributes attributes)
                throws SAXException {
            var values = new LinkedHashMap<String, String>();
            for (int i = 0; i < attributes.getLength(); i++) {
                // Schema-instance attributes such as xsi:schemaLocation are dropped silently; any
                // other namespaced attribute fails the parse.
                if (XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(attributes.getURI(i))) continue;
                if (!attributes.getURI(i).isEmpty())
                    throw new SAXParseException("Unexpected attribute " + attributes.getQName(i), locator);
                values.put(attributes.getLocalName(i), attributes.getValue(i));
            }
            // The locator's line here is where the start tag ends; without a locator the line is
            // 0.
            open.push(new Open(uri, local, values, locator == null ? 0 : locator.getLineNumber(), new ArrayList<>()));
        }

        @Override public void endElement(String uri, String local, String qName) {
            var element = open.pop();
            var node = new Node(element.name(), element.attributes(), element.children(), source, element.line(),
                    element.namespace());
            // The element that closes with nothing left open is the document root.
            if (open.isEmpty()) root = node;
            else open.peek().children().add(node);
        }

        @Override public void characters(char[] text, int start, int length) throws SAXException {
            // The parser may deliver one text run in several chunks; each chunk is checked, and
            // only whitespace passes.
            if (!new String(text, start, length).isBlank())
                throw new SAXParseException("Unexpected text in <" + (open.isEmpty() ? "?" : open.peek().name()) + ">", locator);
        }
    }
}
