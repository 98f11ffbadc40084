/*
 * Data provider that runs an external Python script and copies the files it produces into the
 * datagen output. The mod-bus gather handler registers it only when mmdlib is being generated, and
 * only if the project directory property is set. run launches the script into a temporary staging
 * directory and waits for it to exit with status zero. It then writes each regular file under
 * staging through the cache and finally deletes the staging tree.
 */
package zone.moddev.mc.lib.data;

import com.google.common.hash.Hashing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.data.event.GatherDataEvent;

@EventBusSubscriber(modid = "mmdlib", bus = EventBusSubscriber.Bus.MOD)
public final class VanillaExampleData implements DataProvider {
    private final Path project;
    private final Path output;

    private VanillaExampleData(Path project, Path output) {
        this.project = project;
        this.output = output;
    }

    @SubscribeEvent
    public static void gather(GatherDataEvent event) {
        // Returning here leaves datagen runs for other mods untouched.
        if (!event.getMods().contains("mmdlib")) return;
        // The script path is resolved against this directory, so without the property generation
        // fails at once.
        String projectDirectory = System.getProperty("mmdlib.projectDir");
        if (projectDirectory == null)
            throw new IllegalStateException("Run MMDLib's configured runData task to generate its example resources");
        // Registered with includeServer because it may only emit data files, never assets.
        event.getGenerator().addProvider(event.includeServer(), new VanillaExampleData(
                Path.of(projectDirectory), event.getGenerator().getPackOutput().getOutputFolder()));
    }

    @Override public String getName() { return "MMDLib vanilla extensions"; }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        // Checked failures are wrapped in CompletionException, so the returned future completes
        // exceptionally.
        return CompletableFuture.runAsync(() -> {
            // Stays null if creating the temporary directory fails, which the cleanup below
            // checks.
            Path staging = null;
            try {
                staging = Files.createTempDirectory("mmdlib-example-datagen-");
                ArrayList<String> command = new ArrayList<>();
                // Defaults to python3 unless the mmdlib.python property overrides it.
                command.add(System.getProperty("mmdlib.python", "python3"));
                command.add(project.resolve("scripts/generate_vanilla_example.py").toString());
                command.add("--output");
                command.add(staging.toString());
                String assets = System.getProperty("mmdlib.minecraftAssets");
                if (assets != null) {
                    command.add("--minecraft-assets");
                    command.add(assets);
                }
                // inheritIO sends the script's output to this console, which is where the failure
                // message points.
                Process process = new ProcessBuilder(command).directory(project.toFile()).inheritIO().start();
                try {
                    if (process.waitFor() != 0)
                        throw new IOException("Vanilla example generator failed; see its output above");
                } finally {
                    // Reached while the process is still running only when waitFor was
                    // interrupted.
                    if (process.isAlive()) process.destroyForcibly();
                }
                try (Stream<Path> files = Files.walk(staging)) {
                    // Sorting fixes the order in which files are written.
                    for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                        Path relative = staging.relativize(file);
                        // Any file outside data/, for example under assets/, aborts the whole run.
                        if (!relative.startsWith("data"))
                            throw new IOException("Artwork must remain in static main resources: " + relative);
                        byte[] bytes = Files.readAllBytes(file);
                        // The SHA-1 hash lets the cache skip unchanged files; the target mirrors
                        // the staging-relative path under the output folder.
                        cache.writeIfNeeded(output.resolve(relative), bytes, Hashing.sha1().hashBytes(bytes));
                    }
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag that waitFor cleared before the failure is rethrown.
                Thread.currentThread().interrupt();
                throw new CompletionException("Interrupted vanilla example datagen", exception);
            } catch (IOException exception) {
                throw new CompletionException(
                        "Cannot generate vanilla examples (Python 3 required)", exception);
            } finally {
                // Cleanup runs on success and failure alike, and a deletion error is reported as
                // its own failure.
                if (staging != null) {
                    // Delete deepest entries first so directories are empty when removed
                    try (Stream<Path> files = Files.walk(staging)) {
                        for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
                    } catch (IOException exception) {
                        throw new CompletionException(
                                "Cannot remove datagen staging directory", exception);
                    }
                }
            }
        });
    }
}
