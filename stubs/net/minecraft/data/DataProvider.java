// Stand-in for Minecraft's net.minecraft.data.DataProvider: only the members MMDLib calls, written from its callers.
package net.minecraft.data;

import java.util.concurrent.CompletableFuture;

public interface DataProvider {
    CompletableFuture<?> run(CachedOutput output);

    String getName();
}
