// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item;

public interface TooltipFlag {
}
