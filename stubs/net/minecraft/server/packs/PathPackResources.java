// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: only the members MMDLib calls, written from its callers.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack read from a directory: {@code <root>/<assets|data>/<namespace>/<path>}. */
public class PathPackResources extends AbstractPackResources {
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        super(location);
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return file(root.resolve(String.join("/", elements)));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        return file(root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath()));
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path namespaceRoot = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = namespaceRoot.resolve(path);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            // Files are reported in sorted path order in this stub; the game's PathPackResources
            // passes them on in the order the file walk yields them.
            files.filter(Files::isRegularFile).sorted().forEach(file -> output.accept(
                    ResourceLocation.fromNamespaceAndPath(namespace, namespaceRoot.relativize(file).toString().replace('\\', '/')),
                    IoSupplier.create(file)));
        } catch (IOException error) {
            // A failed walk throws in this stub, while the game's class logs the error and carries
            // on without throwing.
            throw new UncheckedIOException(error);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Path typeRoot = root.resolve(type.getDirectory());
        if (!Files.isDirectory(typeRoot)) return Set.of();
        try (Stream<Path> entries = Files.list(typeRoot)) {
            return entries.filter(Files::isDirectory).map(dir -> dir.getFileName().toString())
                    .filter(name -> name.matches("[a-z0-9_.-]+")).collect(Collectors.toUnmodifiableSet());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    @Override
    public void close() {
    }

    private static IoSupplier<InputStream> file(Path path) {
        return Files.isRegularFile(path) ? IoSupplier.create(path) : null;
    }
}
