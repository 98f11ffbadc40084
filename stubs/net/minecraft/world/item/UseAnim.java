// Stand-in for Minecraft's net.minecraft.world.item.UseAnim: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW,
    SPYGLASS,
    TOOT_HORN,
    BRUSH
}
