package zone.moddev.mc.lib.common.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zone.moddev.mc.lib.api.MaterialExtensions;

class DefinitionLoaderTest {
    private static final String TAB_JSON = "{\"title_fallback\": \"Tools\", \"icon\": \"testmod:copper_pickaxe\", \"search_bar\": true,"
            + " \"contents\": [\"testmod:copper_ingot\", \"#c:ingots\", {\"material\": \"testmod:copper\"}]}";
    private static final String TAB_XML = "<creative_tab title_fallback=\"Tools\" icon=\"testmod:copper_pickaxe\" search_bar=\"true\">"
            + "<item>testmod:copper_ingot</item><tag>c:ingots</tag><material>testmod:copper</material></creative_tab>";

    @TempDir
    Path root;

    @Test
    void decodesEachKindOfDefinition() throws IOException {
        write("material/copper.json", "{\"hardness\": 8, \"strength\": 6, \"items\": \"ingot pickaxe\", \"blocks\": \"block\"}");
        write("standalone/block/marker.json", "{\"module\": \"mmdlib:block\"}");
        write("standalone/item/coin.json", "{\"module\": \"mmdlib:ingot\"}");
        write("sound_type/clank.json", "{\"base\": \"metal\", \"volume\": 0.8}");
        write("creative_tab/tools.json", TAB_JSON);
        write("creative_tab/tools_xml.xml", TAB_XML);
        var loaded = load();
        var copper = loaded.materials().get(id("copper"));
        assertEquals(8.0, copper.material().properties().hardness());
        assertEquals(Set.of(id("copper_ingot"), id("copper_pickaxe"), id("copper_block"), id("copper_molten_bucket")),
                copper.content().itemDefinitions().keySet());
        assertEquals(id("copper_molten"), copper.content().fluid().name());
        assertTrue(loaded.standalone().get(id("marker")).content().blockDefinitions().containsKey(id("marker")));
        assertTrue(loaded.standaloneItems().get(id("coin")).content().itemDefinitions().containsKey(id("coin")));
        assertEquals(Optional.of(0.8F), loaded.soundTypes().get(id("clank")).volume());
        assertTrue(loaded.creativeTabs().get(id("tools")).searchBar());
        assertEquals(loaded.creativeTabs().get(id("tools")), loaded.creativeTabs().get(id("tools_xml")));
    }

    @Test
    void rejectsDuplicateIdsAndUnknownParts() throws Exception {
        write("creative_tab/tools.json", TAB_JSON);
        write("creative_tab/tools.xml", TAB_XML);
        assertTrue(assertThrows(IllegalArgumentException.class, this::load).getMessage().contains("testmod:tools"));
        Files.delete(root.resolve("creative_tab/tools.xml"));

        write("material/tin.json", "{\"items\": \"ingot gizmo\"}");
        var unknown = assertThrows(IllegalArgumentException.class, this::load).getMessage();
        assertTrue(unknown.contains("tin.json") && unknown.contains("gizmo"), unknown);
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
