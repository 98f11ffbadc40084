package zone.moddev.mc.lib.common.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.types.CreativeTabDefinition;

/**
 * Reads {@code creative_tab/*.xml}: the JSON form's fields, the single values as attributes of the
 * root and the lists as child elements, contents in order.
 * <pre>{@code
 * <creative_tab title="itemGroup.example.tools" title_fallback="Tools" icon="example:hammer" search_bar="true">
 *   <item>example:hammer</item>
 *   <tag>c:tools</tag>
 *   <material>example:copper</material>
 *   <after>minecraft:tools_and_utilities</after>
 *   <exclude>example:broken_hammer</exclude>
 *   <exclude_tag>c:tools/broken</exclude_tag>
 * </creative_tab>
 * }</pre>
 * The other attributes are {@code default_for_mod} and {@code include_mod_items}; the other list is {@code before}.
 */
final class CreativeTabXml {
    /**
     * Any root attribute outside this set is rejected in parse, so a new attribute must be added
     * here as well as read there.
     */
    private static final Set<String> ATTRIBUTES = Set.of(
            "title", "title_fallback", "icon", "search_bar", "default_for_mod", "include_mod_items");

    private CreativeTabXml() {
    }

    /**
     * Parser, configuration and runtime failures come out as IllegalArgumentException prefixed
     * with the file path; an IOException from opening or reading the file passes through
     * unchanged.
     */
    static CreativeTabDefinition read(Path file) throws IOException {
        try (var input = Files.newInputStream(file)) {
            var factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A DOCTYPE makes parsing fail, so no entity or external DTD can be declared in a tab
            // file.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return parse(factory.newDocumentBuilder().parse(input).getDocumentElement());
        } catch (ParserConfigurationException | SAXException | RuntimeException exception) {
            throw new IllegalArgumentException(file + ": " + exception.getMessage(), exception);
        }
    }

    private static CreativeTabDefinition parse(Element root) {
        if (!root.getTagName().equals("creative_tab")) {
            throw new IllegalArgumentException("Expected <creative_tab>, found <" + root.getTagName() + ">");
        }
        for (int i = 0; i < root.getAttributes().getLength(); i++) {
            var name = root.getAttributes().item(i).getNodeName();
            if (!ATTRIBUTES.contains(name)) throw new IllegalArgumentException("Unknown attribute " + name);
        }
        var contents = new ArrayList<CreativeTabDefinition.Entry>();
        List<ResourceLocation> before = new ArrayList<>(), after = new ArrayList<>();
        List<ResourceLocation> exclusions = new ArrayList<>(), excludedTags = new ArrayList<>();
        for (var node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child) {
                // The text is read as a resource location before the tag name is checked, so an
                // unknown element with a bad id reports the id error, not the tag.
                var id = location(child.getTextContent().strip());
                switch (child.getTagName()) {
                    case "item" -> contents.add(new CreativeTabDefinition.ItemEntry(id));
                    case "tag" -> contents.add(new CreativeTabDefinition.TagEntry(id));
                    case "material" -> contents.add(new CreativeTabDefinition.MaterialEntry(id));
                    case "before" -> before.add(id);
                    case "after" -> after.add(id);
                    case "exclude" -> exclusions.add(id);
                    case "exclude_tag" -> excludedTags.add(id);
                    default -> throw new IllegalArgumentException("Unknown element <" + child.getTagName() + ">");
                }
            } else if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().isBlank()) {
                throw new IllegalArgumentException("Unexpected text: " + node.getTextContent().strip());
            }
        }
        return new CreativeTabDefinition(text(root, "title"), text(root, "title_fallback"),
                text(root, "icon").map(CreativeTabXml::location), contents, before, after, flag(root, "search_bar"),
                flag(root, "default_for_mod"), flag(root, "include_mod_items"), exclusions, excludedTags);
    }

    private static Optional<String> text(Element element, String attribute) {
        // Keeps a present but empty attribute apart from an absent one.
        return element.hasAttribute(attribute) ? Optional.of(element.getAttribute(attribute)) : Optional.empty();
    }

    private static boolean flag(Element element, String attribute) {
        // An absent flag is false; only the exact lowercase words are accepted, so "True" or "1"
        // fails.
        return switch (text(element, attribute).orElse("false")) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException(attribute + " must be true or false");
        };
    }

    private static ResourceLocation location(String value) {
        // The codec's error message becomes the exception message, which read then prefixes with
        // the file path.
        return ResourceLocation.read(value).getOrThrow(IllegalArgumentException::new);
    }
}
