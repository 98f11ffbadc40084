// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: only the members MMDLib calls, written from its callers.
package net.minecraft.server.packs.repository;

/** Where a pack comes from, and whether it is enabled without being selected. */
public interface PackSource {
    PackSource BUILT_IN = () -> true;

    boolean shouldAddAutomatically();
}
