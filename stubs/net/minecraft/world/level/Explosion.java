// Stand-in for Minecraft's net.minecraft.world.level.Explosion: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level;

/** Only passed to blocks as the cause of their destruction. */
public class Explosion {
}
