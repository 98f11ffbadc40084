// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only the members MMDLib calls, written from its callers.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

/** A server holding one level per dimension it was created with. */
public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public MinecraftServer(RegistryAccess registryAccess, RecipeManager recipeManager, Collection<ResourceKey<Level>> dimensions) {
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
        for (ResourceKey<Level> dimension : dimensions) levels.put(dimension, new ServerLevel(this, dimension));
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    /** One server tick: every level ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        net.neoforged.fml.startup.LoopbackConnection.flush(); // the client's packets, then the tick, then the replies
        levels.values().forEach(level -> level.tick(hasTimeLeft));
        net.neoforged.fml.startup.LoopbackConnection.flush();
        net.neoforged.fml.startup.IntegratedClient.serverTicked();
    }
}
