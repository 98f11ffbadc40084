// Stand-in for NeoForge's net.neoforged.fml.loading.FMLLoader: only the members MMDLib calls, written from its callers.
package net.neoforged.fml.loading;

/** Loader state; the host sets the module layer the game and mods are loaded in. */
public final class FMLLoader {
    private static ModuleLayer gameLayer;

    private FMLLoader() {
    }

    public static ModuleLayer getGameLayer() {
        return gameLayer;
    }

    public static void setGameLayer(ModuleLayer layer) {
        gameLayer = layer;
    }
}
