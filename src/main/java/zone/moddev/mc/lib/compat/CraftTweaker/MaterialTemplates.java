/*
 * Reads template files by relative path, searching a fixed list of root directories in order and
 * returning the raw bytes of the first regular file found.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/** Template files looked up in the given roots; the first root holding a file wins. */
final class MaterialTemplates {
    static final String TOKEN = "__material__";
    private final List<Path> roots;

    MaterialTemplates(List<Path> roots) {
        // The roots are stored as an immutable list, so the search order stays fixed after
        // construction.
        this.roots = List.copyOf(roots);
    }

    /**
     * Returns empty when no root holds a regular file at the path. A read failure on the file that
     * was found is rethrown unchecked rather than falling back to a later root.
     */
    Optional<byte[]> read(String path) {
        for (Path root : roots) {
            Path file = root.resolve(path);
            if (Files.isRegularFile(file)) {
                try {
                    return Optional.of(Files.readAllBytes(file));
                } catch (IOException ex) {
                    throw new UncheckedIOException("Cannot read material template " + file, ex);
                }
            }
        }
        return Optional.empty();
    }
}
