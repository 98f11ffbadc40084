// Stand-in for Minecraft's net.minecraft.world.inventory.tooltip.TooltipComponent: the extra tooltip content an item may show.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
