// Stand-in for Minecraft's net.minecraft.world.level.GameType: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
