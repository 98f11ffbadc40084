// Stand-in for Minecraft's net.minecraft.WorldVersion: the running game version.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public interface WorldVersion {
    String getName();

    int getPackVersion(PackType packType);
}
