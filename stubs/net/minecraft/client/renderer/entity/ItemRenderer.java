// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Every item's model is one without quads (no item models are loaded here); drawing does nothing. */
public class ItemRenderer {
    private final BakedModel missingModel = new SimpleBakedModel(List.of(), Map.of(), false, true, false, null,
            ItemTransforms.NO_TRANSFORMS, ItemOverrides.EMPTY);
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;

    public ItemRenderer(BlockEntityWithoutLevelRenderer blockEntityRenderer) {
        this.blockEntityRenderer = blockEntityRenderer;
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return missingModel;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {}

    public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose,
                                 VertexConsumer consumer) {}

    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() {
        return blockEntityRenderer;
    }

    /**
     * In this stub, noEntity and withGlint are ignored, so no glint buffer is layered on. When
     * withGlint is true, Minecraft returns a combined buffer that adds a glint render type.
     */
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity,
                                                     boolean withGlint) {
        return buffers.getBuffer(type);
    }
}
