// Stand-in for Minecraft's net.minecraft.client.renderer.ItemBlockRenderTypes: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;

/** The chunk render layer of blocks; solid unless set. */
public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> BLOCKS = new HashMap<>();

    public static void setRenderLayer(Block block, RenderType type) {
        BLOCKS.put(block, type);
    }

    /** No fluid is drawn here, so its layer is not kept. */
    public static void setRenderLayer(Fluid fluid, RenderType type) {
    }

    public static ChunkRenderTypeSet getRenderLayers(BlockState state) {
        return ChunkRenderTypeSet.of(BLOCKS.getOrDefault(state.getBlock(), RenderType.solid()));
    }
}
