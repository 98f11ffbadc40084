// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: only the members MMDLib calls, written from its callers.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public interface PackSource {
    PackSource BUILT_IN = new PackSource() { };
}
