// Stand-in for NeoForge's net.neoforged.neoforgespi.locating.IModFile: a mod jar (or folder) on disk.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a resource inside the file (which need not exist). */
    Path findResource(String... pathName);

    String getFileName();
}
