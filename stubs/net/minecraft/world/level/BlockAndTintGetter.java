// Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
