/*
 * Writes creative tab definitions under a temporary root and loads them through DefinitionLoader
 * as the testmod namespace. One test checks that an XML tab and a JSON tab with the same content
 * load to equal definitions. The other checks that duplicate ids are rejected, between a JSON and
 * an XML file of the same name, and between a file and a tab from a registered code source.
 */
package zone.moddev.mc.lib.common.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zone.moddev.mc.lib.api.MaterialExtensions;

class DefinitionLoaderTest {
    /**
     * JSON form: a tag entry carries a leading "#", and a material entry is an object.
     */
    private static final String TAB_JSON = "{\"title_fallback\": \"Tools\", \"icon\": \"testmod:copper_pickaxe\", \"search_bar\": true,"
            + " \"contents\": [\"testmod:copper_ingot\", \"#c:ingots\", {\"material\": \"testmod:copper\"}]}";
    /**
     * The same tab in XML: separate item, tag and material elements, the tag written without "#".
     */
    private static final String TAB_XML = "<creative_tab title_fallback=\"Tools\" icon=\"testmod:copper_pickaxe\" search_bar=\"true\">"
            + "<item>testmod:copper_ingot</item><tag>c:ingots</tag><material>testmod:copper</material></creative_tab>";

    /**
     * Not static, so each test gets a fresh root and no files from the other test.
     */
    @TempDir
    Path root;

    @Test
    void readsXmlTabsAsJsonOnes() throws IOException {
        write("creative_tab/tools.json", TAB_JSON);
        write("creative_tab/tools_xml.xml", TAB_XML);
        var tabs = load().creativeTabs();
        // Each tab's id is its file name without the extension, in the root's namespace.
        assertEquals(tabs.get(id("tools")), tabs.get(id("tools_xml")));
    }

    @Test
    void rejectsDuplicateIds() throws Exception {
        write("creative_tab/tools.json", TAB_JSON);
        write("creative_tab/tools.xml", TAB_XML);
        // The error message must name the clashing id.
        assertTrue(assertThrows(IllegalArgumentException.class, this::load).getMessage().contains("testmod:tools"));
        // A code source's tab under a file's ID is a duplicate too.
        Files.delete(root.resolve("creative_tab/tools.xml"));
        var tab = load().creativeTabs().get(id("tools"));
        var api = new MaterialExtensions();
        // The code source hands back the very tab the file gave, so the id is the only thing that
        // clashes.
        api.registerDefinitionSource("code", registry -> new MaterialExtensions.Definitions(List.of(), Map.of(), Map.of(), Map.of(id("tools"), tab)));
        assertThrows(IllegalArgumentException.class, () -> DefinitionLoader.load(
                List.of(new DefinitionLoader.SourceRoot("testmod", root, getClass().getClassLoader())), api, mod -> true));
    }

    private DefinitionLoader.Loaded load() {
        return DefinitionLoader.load(List.of(new DefinitionLoader.SourceRoot("testmod", root, getClass().getClassLoader())),
                new MaterialExtensions(), mod -> true);
    }

    private void write(String path, String text) throws IOException {
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), text);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("testmod", path);
    }
}
