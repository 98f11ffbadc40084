// Stand-in for NeoForge's net.neoforged.fml.ModList: only the members MMDLib calls, written from its callers.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModFileInfo;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** The mod files (and their mods) the game loaded; the host creates it with {@link #of}. */
public class ModList {
    private static @Nullable ModList instance;

    private final List<IModFileInfo> modFiles;

    private ModList(List<IModFileInfo> modFiles) {
        this.modFiles = List.copyOf(modFiles);
    }

    /** Creates the list and makes it the one {@link #get()} returns. */
    public static ModList of(List<IModFileInfo> modFiles) {
        instance = new ModList(modFiles);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }

    public @Nullable IModFileInfo getModFileById(String modId) {
        return modFiles.stream().filter(file -> file.getMods().stream().anyMatch(mod -> mod.getModId().equals(modId)))
                .findFirst().orElse(null);
    }

    public boolean isLoaded(String modId) {
        return getModFileById(modId) != null;
    }
}
