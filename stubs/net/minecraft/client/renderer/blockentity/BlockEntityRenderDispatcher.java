// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
