// Stand-in for NeoForge's net.neoforged.neoforge.client.model.CompositeModel: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.client.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public class CompositeModel {
    private CompositeModel() {}

    /** Named child models drawn together; each child gets its own model data under its name. */
    public static class Baked implements BakedModel {
        /** Per-child model data, by child name. */
        public static final ModelProperty<Map<String, ModelData>> DATA = new ModelProperty<>();

        private final boolean isAmbientOcclusion;
        private final boolean isGui3d;
        private final boolean isSideLit;
        private final TextureAtlasSprite particle;
        private final ItemOverrides overrides;
        private final ItemTransforms transforms;
        private final ImmutableMap<String, BakedModel> children;
        private final ImmutableList<BakedModel> itemPasses;

        public Baked(boolean isGui3d, boolean isSideLit, boolean isAmbientOcclusion, TextureAtlasSprite particle,
                     ItemTransforms transforms, ItemOverrides overrides, ImmutableMap<String, BakedModel> children,
                     ImmutableList<BakedModel> itemPasses) {
            this.children = children;
            this.isAmbientOcclusion = isAmbientOcclusion;
            this.isGui3d = isGui3d;
            this.isSideLit = isSideLit;
            this.particle = particle;
            this.overrides = overrides;
            this.transforms = transforms;
            this.itemPasses = itemPasses;
        }

        /**
         * Child data sits under DATA as a plain map here, unlike NeoForge, which wraps it in a
         * CompositeModel.Data object stored under Data.PROPERTY.
         */
        private static ModelData resolve(ModelData data, String name) {
            Map<String, ModelData> children = data.get(DATA);
            ModelData child = children == null ? null : children.get(name);
            return child == null ? data : child;
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return getQuads(state, side, random, ModelData.EMPTY, null);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                        RenderType renderType) {
            List<BakedQuad> quads = new ArrayList<>();
            for (var entry : children.entrySet()) {
                ModelData childData = resolve(data, entry.getKey());
                if (renderType == null || state != null
                        && entry.getValue().getRenderTypes(state, random, childData).contains(renderType))
                    quads.addAll(entry.getValue().getQuads(state, side, random, childData, renderType));
            }
            return quads;
        }

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
            ImmutableMap.Builder<String, ModelData> children = ImmutableMap.builder();
            for (var entry : this.children.entrySet())
                children.put(entry.getKey(), entry.getValue().getModelData(level, pos, state, resolve(data, entry.getKey())));
            return data.derive().with(DATA, children.build()).build();
        }

        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            List<ChunkRenderTypeSet> sets = new ArrayList<>();
            for (var entry : children.entrySet())
                sets.add(entry.getValue().getRenderTypes(state, random, resolve(data, entry.getKey())));
            return ChunkRenderTypeSet.union(sets);
        }

        @Override public boolean useAmbientOcclusion() { return isAmbientOcclusion; }
        @Override public boolean isGui3d() { return isGui3d; }
        @Override public boolean usesBlockLight() { return isSideLit; }
        @Override public boolean isCustomRenderer() { return false; }
        @Override public TextureAtlasSprite getParticleIcon() { return particle; }
        @Override public ItemTransforms getTransforms() { return transforms; }
        @Override public ItemOverrides getOverrides() { return overrides; }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            return itemPasses;
        }
    }
}
