/*
 * Checks data generation from both ends. A full launcher data run must leave only crushing recipe
 * JSON files, the iron ore one among them. A generator given a project script that writes outside
 * data/ or exits with an error must fail its run and leave no output directory. Each test sets the
 * mmdlib.projectDir system property before generation starts.
 */
package zone.moddev.mc.lib.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionException;

import net.minecraft.data.DataGenerator;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.data.event.GatherDataEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J28: the host's data run posts GatherDataEvent; VanillaExampleData runs the project's script and keeps its data/ files. */
class VanillaExampleDataTest {
    /**
     * Static, so both tests share one directory; they write to distinct children (generated,
     * project, refused) and never see each other's files.
     */
    @TempDir
    static Path dir;

    @Test
    void j28DataRunWritesTheGeneratedRecipes() throws Exception {
        // As the README's data command (exec:exec@data) runs it
        System.setProperty("mmdlib.projectDir", Path.of("").toAbsolutePath().toString());
        Path out = dir.resolve("generated");
        // The walk below reads the output right after this call, so the data run must have
        // finished writing when main returns.
        Launcher.main(new String[] {"--data", out.toString(), "--mod", "mmdlib"});
        List<String> files;
        try (var walk = Files.walk(out)) {
            // Paths are made relative to the output and use forward slashes, so the contains check
            // holds on any platform; sorting keeps the failure message stable.
            files = walk.filter(Files::isRegularFile).map(file -> out.relativize(file).toString().replace('\\', '/')).sorted().toList();
        }
        assertTrue(files.contains("data/mmdlib/recipe/iron_ore_crushing.json"), files.toString());
        // Each file found must be a crushing recipe with an ingredient and a result id, so any
        // other generated file fails the test.
        for (String file : files) {
            var recipe = JsonParser.parseString(Files.readString(out.resolve(file))).getAsJsonObject();
            assertEquals("mmdlib:crushing", recipe.get("type").getAsString(), file);
            assertTrue(recipe.has("ingredient") && recipe.getAsJsonObject("result").has("id"), file);
        }
    }

    @Test
    void refusesOutputOutsideDataAndFailedScripts() throws Exception {
        Path project = dir.resolve("project");
        Files.createDirectories(project.resolve("scripts"));
        System.setProperty("mmdlib.projectDir", project.toString());
        // The script reads the directory after --output and writes a texture under assets/, which
        // the generator must reject.
        String art = "import os, sys\nout = sys.argv[sys.argv.index('--output') + 1]\nos.makedirs(out + '/assets/mmdlib')\n"
                + "open(out + '/assets/mmdlib/ore.png', 'w').close()\n";
        // Each pair is a script and a fragment that the failure's message must contain; the second
        // script only exits with status 3.
        for (String[] script : List.of(new String[] {art, "Artwork must remain in static main resources: assets/mmdlib/ore.png"},
                new String[] {"raise SystemExit(3)\n", "Vanilla example generator failed"})) {
            Files.writeString(project.resolve("scripts/generate_vanilla_example.py"), script[0]);
            Path out = dir.resolve("refused");
            var generator = new DataGenerator(out);
            // The failure surfaces from generator.run below, not from gather.
            VanillaExampleData.gather(new GatherDataEvent(generator, Set.of("mmdlib"), true));
            // The cause of the CompletionException carries the generator's message.
            var error = assertThrows(CompletionException.class, generator::run);
            assertTrue(error.getCause().getMessage().contains(script[1]), String.valueOf(error.getCause()));
            // Both cases reuse the same refused path, which works only because a failed run leaves
            // nothing behind.
            assertFalse(Files.exists(out));
        }
    }
}
