package zone.moddev.mc.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;

/** Test mods written to a folder, and the host started on them through the launcher (once per JVM: one start per test class). */
public final class TestGame {
    private TestGame() {
    }

    /** Writes a mod folder: its mods.toml, then the given (path, text) pairs. */
    public static Path writeMod(Path dir, String modId, String... files) throws IOException {
        // The folder is named after the mod id; writing the same id again writes into the same
        // folder.
        Path mod = dir.resolve(modId);
        Files.createDirectories(mod.resolve("META-INF"));
        Files.writeString(mod.resolve("META-INF/neoforge.mods.toml"), "modLoader = \"javafml\"\nloaderVersion = \"[4,)\"\n"
                + "license = \"Unspecified\"\n[[mods]]\nmodId = \"" + modId + "\"\n");
        // Arguments come in (path, text) pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last path.
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(mod.resolve(files[i]).getParent());
            Files.writeString(mod.resolve(files[i]), files[i + 1]);
        }
        return mod;
    }

    /** The example's entry class in the given namespace: it registers that namespace's materials and content. */
    public static String entry(String modId) throws IOException {
        // The path is relative to the working directory. The package is replaced first, then the
        // quoted "example" id.
        return Files.readString(Path.of("example/src/zone/moddev/example/ExampleMod.java"))
                .replace("zone.moddev.example", modId).replace("\"example\"", "\"" + modId + "\"");
    }

    /** Writes a mod with the example's entry class and the given files, and starts the host on it. */
    public static Launcher.Handle start(Path dir, String modId, String... files) throws IOException {
        String[] all = new String[files.length + 2];
        // The entry class is written under the mod id's folder, matching the package it was given
        // by entry.
        all[0] = modId + "/ExampleMod.java";
        all[1] = entry(modId);
        System.arraycopy(files, 0, all, 2, files.length);
        return Launcher.start(Dist.CLIENT, dir, List.of(writeMod(dir, modId, all)));
    }

    /** Starts the launcher's main in its own JVM (registries are static) on a mod that must fail; returns its output. */
    public static String failedStart(Path mod) throws Exception {
        // Same JDK and classpath as the test, with the launcher's loader as system class loader;
        // standard error is merged into the captured output.
        var process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.system.class.loader=net.neoforged.fml.startup.GameLoader", "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName(), mod.toString())
                .redirectErrorStream(true).start();
        // All output is read before waiting, so a full pipe cannot block the child process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The launcher must exit with status 1; any other exit fails the test and prints the
        // output.
        assertEquals(1, process.waitFor(), output);
        return output;
    }

    public static void registered(Registry<?> registry, String... ids) {
        for (String id : ids) assertTrue(registry.containsKey(ResourceLocation.parse(id)), registry.key().location() + " lacks " + id);
    }
}
