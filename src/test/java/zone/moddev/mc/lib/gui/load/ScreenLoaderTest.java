/*
 * Loads screen XML files from a temporary mod folder through ScreenLoader and checks what comes
 * back. It covers a concrete screen's layout sizes and bound getters, a screen that fills an
 * abstract base's placeholder, and the file-and-line prefix on load errors. The load helper writes
 * each file under <mod>/mmdlib/screen and hands that folder to the loader as one source root, so
 * every case goes through the same path.
 */
package zone.moddev.mc.lib.gui.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zone.moddev.mc.lib.common.loading.DefinitionLoader;
import zone.moddev.mc.lib.gui.layout.ScreenLayout;
import zone.moddev.mc.lib.gui.layout.TextMeasure;

public class ScreenLoaderTest {
    /**
     * Left unclosed so each screen adds its own attributes and the closing bracket.
     */
    private static final String SCREEN = "<screen xmlns=\"https://moddev.zone/mmdlib/screen\" ";

    /**
     * A fresh folder per test; each call to load also uses its own mod subfolder inside it.
     */
    @TempDir Path mods;

    /// The block entity the screens name; the gauge reads its getters.
    public static class Tank extends BlockEntity {
        /**
         * Needs the three-argument constructor a block entity takes; only the getters matter to
         * the screens.
         */
        public Tank(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
        /**
         * Fixed values, read through the gauge's #getEnergy and #getCapacity bindings.
         */
        public int getEnergy() { return 400; }
        public int getCapacity() { return 1000; }
    }

    /**
     * Takes names and contents in alternating pairs, so an odd count fails at files[i + 1]. A name
     * with a slash, such as base/machine, becomes a subfolder, and that path is the screen's id
     * within the mod, as the press screen's extends shows.
     */
    private Map<ResourceLocation, ScreenBinder.Bound> load(String mod, String... files) throws IOException {
        Path root = mods.resolve(mod).resolve("mmdlib");
        for (int i = 0; i < files.length; i += 2) {
            Path file = root.resolve("screen/" + files[i] + ".xml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        return ScreenLoader.load(List.of(new DefinitionLoader.SourceRoot(mod, root, getClass().getClassLoader())));
    }

    @Test
    void loadsAuthoredAndInheritedScreens() throws IOException {
        var screens = load("testmod", "crusher", SCREEN + "title=\"screen.testmod.crusher\" block-entity=\"" + Tank.class.getName() + "\">\n"
                + "  <hbox id=\"row\" spacing=\"4\">\n"
                + "    <inventory id=\"input\" storage=\"input\" columns=\"2\"><slot id=\"a\" index=\"0\"/><slot id=\"b\" index=\"1\"/></inventory>\n"
                + "    <spacer/>\n"
                + "    <vbox id=\"side\">\n"
                + "      <gauge id=\"energy\" value=\"#getEnergy\" max=\"#getCapacity\" length=\"3s\" color=\"#D85B5B\"/>\n"
                + "      <button id=\"go\" text=\"screen.testmod.go\" tooltip=\"screen.testmod.go.tip\" on-click=\"testmod:go\"/>\n"
                + "      <animated-sprite frames=\"testmod:a testmod:b\" ticks-per-frame=\"2\" width=\"1\" height=\"1\"/>\n"
                + "    </vbox>\n  </hbox>\n</screen>\n",
                "base/machine", SCREEN + "abstract=\"true\" inventory=\"none\" block-entity=\"" + Tank.class.getName() + "\">\n"
                + "  <vbox><label text=\"screen.testmod.machine\"/><placeholder name=\"body\" required=\"true\"/></vbox>\n</screen>\n",
                "press", SCREEN + "extends=\"testmod:base/machine\" title=\"screen.testmod.press\">\n"
                + "  <fill name=\"body\"><label id=\"hint\" text=\"screen.testmod.press.hint\"/></fill>\n</screen>\n");
        // The abstract base is loaded for inheritance but is absent from the result, leaving only
        // the two concrete screens, in this order.
        assertEquals(List.of("testmod:crusher", "testmod:press"), screens.keySet().stream().map(Object::toString).toList());

        var crusher = screens.get(ResourceLocation.parse("testmod:crusher"));
        var screen = crusher.screen();
        // Built with TextMeasure.NONE; the elements measured below carry no text.
        var layout = ScreenLayout.of(screen, TextMeasure.NONE);
        var gauge = screen.find("energy").orElseThrow();
        // length="3s" yields a 54-pixel long gauge, three times the 18-pixel step between the two
        // slots checked below, and an 18-pixel width.
        assertEquals(18, layout.bounds(gauge).width());
        assertEquals(54, layout.bounds(gauge).height());
        assertEquals(18, layout.bounds(screen.find("b").orElseThrow()).x() - layout.bounds(screen.find("a").orElseThrow()).x());
        // The spacer takes what the row leaves over, so the column ends at the row's right edge
        assertEquals(layout.bounds(screen.find("row").orElseThrow()).right(), layout.bounds(screen.find("side").orElseThrow()).right());
        // The gauge's value and max bindings each produce an entry keyed by the gauge element.
        assertTrue(crusher.values().containsKey(gauge) && crusher.maxima().containsKey(gauge));
        // on-click resolves to the resource location written in the XML.
        assertEquals(ResourceLocation.parse("testmod:go"), screen.find("go").orElseThrow().common().clicks().click().orElseThrow());

        var press = screens.get(ResourceLocation.parse("testmod:press")).screen();
        // The hint comes from the fill that replaced the base's required body placeholder.
        assertTrue(press.find("hint").isPresent());
        // inventory="none" is inherited from the base, so the press screen has no player
        // inventory.
        assertFalse(press.playerInventory());
        // The press file sets no block-entity, so Tank comes from the base.
        assertEquals(Tank.class, screens.get(ResourceLocation.parse("testmod:press")).blockEntityClass());
    }

    @Test
    void reportsFileAndLine() {
        fails("typo", 3, "Unknown screen tag", "  <vbox>\n    <lable text=\"screen.testmod.x\"/>\n  </vbox>\n");
        fails("attribute", 3, "Attribute 'index' must appear on element 'slot'",
                "  <inventory storage=\"input\" columns=\"1\">\n    <slot/>\n  </inventory>\n");
        fails("colour", 2, "attribute 'color'", "  <coloured-group color=\"#12345\"><spacer/></coloured-group>\n");
    }

    private void fails(String mod, int line, String message, String body) {
        // Each case writes one file named bad with a fixed title and block entity, followed by the
        // given body.
        var failure = assertThrows(ScreenException.class, () -> load(mod, "bad", SCREEN + "title=\"t\" block-entity=\"x.Y\">\n" + body + "</screen>\n"));
        var file = mods.resolve(mod).resolve("mmdlib/screen/bad.xml").toString();
        // The message must begin with the file's full path, a colon, the line number and ": ".
        assertTrue(failure.getMessage().startsWith(file + ":" + line + ": "), failure.getMessage());
        assertTrue(failure.getMessage().contains(message), failure.getMessage());
    }
}
