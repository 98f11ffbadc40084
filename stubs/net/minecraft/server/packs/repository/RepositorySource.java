// Stand-in for Minecraft's net.minecraft.server.packs.repository.RepositorySource: only the members MMDLib calls, written from its callers.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
