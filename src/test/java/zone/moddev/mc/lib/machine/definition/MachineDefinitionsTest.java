/*
 * These tests check that MachineDefinitions.load reads machine XML files from a temporary mod root
 * and returns definitions keyed by resource location. They cover two ways of writing a machine:
 * explicit storage with a screen, and the parts shorthand that also builds a layout. They also
 * check that a load failure raises ScreenException with a message that starts with the failing
 * file's path and line.
 */
package zone.moddev.mc.lib.machine.definition;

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

import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.Role;
import zone.moddev.mc.lib.common.loading.DefinitionLoader;
import zone.moddev.mc.lib.gui.load.ScreenException;

class MachineDefinitionsTest {
    private static final String MACHINE = "<machine xmlns=\"https://moddev.zone/mmdlib/screen\" ";
    /**
     * Every file appends SCREEN after its body, so it never shifts the line numbers of errors
     * inside the body.
     */
    private static final String SCREEN = "  <screen title=\"screen.testmod.machine\"><placeholder name=\"machine\" generator=\"mmdlib:processing\"/></screen>\n";

    @TempDir Path mods;

    /**
     * The files argument alternates a name and its XML, so its length must be even or files[i + 1]
     * goes out of bounds. Each name is written to machine/<name>.xml under <mod>/mmdlib, and the
     * key combines the mod and the name, so "crusher" in testmod is read back as testmod:crusher.
     */
    private Map<ResourceLocation, MachineDefinition> load(String mod, String... files) throws IOException {
        Path root = mods.resolve(mod).resolve("mmdlib");
        for (int i = 0; i < files.length; i += 2) {
            Path file = root.resolve("machine/" + files[i] + ".xml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        // A single source root is passed for the given mod, with this test class's loader.
        return MachineDefinitions.load(List.of(new DefinitionLoader.SourceRoot(mod, root, getClass().getClassLoader())));
    }

    @Test
    void loadsAuthoredAndShorthandMachines() throws IOException {
        // The crusher declares its resources inside storage, while the press lists them as parts.
        var machines = load("testmod", "crusher", MACHINE + "name=\"Crusher\" hardness=\"4\" redstone=\"true\">\n"
                + "  <recipe-type id=\"testmod:crushing\" name=\"Crushing\"/>\n"
                + "  <processor id=\"main\" recipe-type=\"testmod:crushing\" running-sound=\"testmod:crusher_run\"/>\n"
                + "  <storage>\n"
                + "    <items><slots id=\"input\" count=\"2\" mode=\"input\"/><slots id=\"output\" role=\"output\" mode=\"output\"/></items>\n"
                + "    <fluids><tank id=\"water\" capacity=\"4000\" fluid=\"minecraft:water\" mode=\"input\"/></fluids>\n"
                + "    <energy capacity=\"10000\" input=\"100\" output=\"0\"/>\n"
                + "  </storage>\n" + SCREEN + "</machine>\n",
                "press", MACHINE + "name=\"Press\">\n"
                + "  <recipe-type id=\"testmod:pressing\"/>\n"
                + "  <parts><inventory id=\"input\" mode=\"input\" columns=\"1\"/><processor id=\"main\" recipe-type=\"testmod:pressing\"/>"
                + "<tanks id=\"oil\" count=\"2\" capacity=\"1000\"/><energy capacity=\"5000\" input=\"50\" output=\"0\"/></parts>\n"
                + SCREEN + "</machine>\n");

        var crusher = machines.get(ResourceLocation.parse("testmod:crusher"));
        assertEquals(4F, crusher.hardness());
        assertTrue(crusher.redstone());
        assertEquals(ResourceLocation.parse("testmod:crushing"), crusher.recipeType().id());
        assertEquals("main", crusher.processor());
        assertEquals(ResourceLocation.parse("testmod:crusher_run"), crusher.sounds().running().orElseThrow());
        // A slots element with count="2" expands into ids suffixed with an index (input/0,
        // input/1), while one without a count keeps its bare id ("output").
        assertEquals(List.of("input/0", "input/1", "output"), crusher.slots().stream().map(MachineDefinition.Slot::id).toList());
        assertEquals(Role.OUTPUT, crusher.slots().get(2).role());
        // One group is made per slots element, in document order, and takes its mode from the mode
        // attribute.
        assertEquals(List.of(IoMode.INPUT, IoMode.OUTPUT), crusher.groups().stream().map(MachineDefinition.Group::mode).toList());
        // The first input group's colour is the input item colour at index 0.
        assertEquals(MachineColors.item(IoMode.INPUT, 0), crusher.groups().getFirst().color());
        assertEquals(4000, crusher.fluids().tanks().getFirst().capacity());
        assertEquals(10000L, crusher.power().capacity());
        assertEquals("screen", crusher.screen().name());

        var press = machines.get(ResourceLocation.parse("testmod:press"));
        assertEquals(List.of("input"), press.slots().stream().map(MachineDefinition.Slot::id).toList());
        // Like slots, tanks with count="2" become oil/0 and oil/1, whereas the inventory part with
        // no count yields the single slot "input".
        assertEquals(List.of("oil/0", "oil/1"), press.fluids().tanks().stream().map(MachineDefinition.Tank::id).toList());
        assertEquals(5000L, press.power().capacity());
        // The parts become a layout, which the screen takes in place of the machine fills
        assertEquals(List.of("inventory", "processor", "tank", "tank", "energy"),
                press.layout().children().stream().map(node -> node.name()).toList());
    }

    @Test
    void reportsFileAndLine() {
        fails("undeclared", 2, "testmod:smelting is not declared", "  <processor id=\"main\" recipe-type=\"testmod:smelting\"/>\n");
        fails("required", 3, "Missing attribute capacity", "  <storage>\n    <energy input=\"1\" output=\"0\"/>\n  </storage>\n");
        fails("feature", 2, "Unknown machine feature type: testmod:laser", "  <feature type=\"testmod:laser\"/>\n");
    }

    /**
     * Each case writes bad.xml under its own mod directory, and the message must begin with that
     * file's full path, then the line, then a colon and a space.
     */
    private void fails(String mod, int line, String message, String body) {
        var failure = assertThrows(ScreenException.class, () -> load(mod, "bad", MACHINE + "name=\"Bad\">\n" + body + SCREEN + "</machine>\n"));
        var file = mods.resolve(mod).resolve("mmdlib/machine/bad.xml").toString();
        // The second argument shows the real message when the assertion fails.
        assertTrue(failure.getMessage().startsWith(file + ":" + line + ": "), failure.getMessage());
        assertTrue(failure.getMessage().contains(message), failure.getMessage());
    }
}
