// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModInfo: one mod declared by a mod file.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();
}
