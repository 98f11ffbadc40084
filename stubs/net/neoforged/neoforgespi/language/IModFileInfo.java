// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModFileInfo: a mod file's metadata and its mods.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

import java.util.List;

public interface IModFileInfo {
    IModFile getFile();

    List<IModInfo> getMods();

    /** The name of the Java module the file's classes are loaded as. */
    String moduleName();
}
