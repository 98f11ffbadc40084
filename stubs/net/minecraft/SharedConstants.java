// Stand-in for Minecraft's net.minecraft.SharedConstants: only the members MMDLib calls, written from its callers.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public final class SharedConstants {
    /** Minecraft 1.21: resource pack format 34, data pack format 48. */
    private static final WorldVersion CURRENT_VERSION = new WorldVersion() {
        @Override public String getName() { return "1.21"; }
        @Override public int getPackVersion(PackType packType) { return packType == PackType.CLIENT_RESOURCES ? 34 : 48; }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }
}
