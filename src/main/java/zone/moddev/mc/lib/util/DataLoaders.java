package zone.moddev.mc.lib.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.common.types.LocationType;

/** Reads single definition files from the {@code mmdlib/} root of the mod that owns their namespace. */
public final class DataLoaders {
    private DataLoaders() {
    }

    /** The text of {@code mmdlib/<folder>/<path>.<extension>} in the mod named by the ID's namespace. */
    public static String loadFile(ResourceLocation id, String extension, LocationType type) {
        for (var modFile : ModList.get().getModFiles()) {
            if (modFile.getMods().stream().noneMatch(mod -> mod.getModId().equals(id.getNamespace()))) {
                continue;
            }
            var file = modFile.getFile().findResource(MMDLib.MODID)
                    .resolve(type.folder()).resolve(id.getPath() + "." + extension);
            if (Files.isRegularFile(file)) {
                try {
                    return Files.readString(file);
                } catch (IOException exception) {
                    throw new UncheckedIOException("Cannot read " + file, exception);
                }
            }
        }
        throw new IllegalArgumentException("No " + type.folder() + " file for " + id);
    }
}
