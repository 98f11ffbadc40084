/*
 * Swaps the sprite on a base model's quads face by face, following ordered rules whose conditions
 * are tested against the machine variables. getModelData picks at most one rule per face and
 * stores that choice in the model data. getQuads reads the stored choice, or recomputes it from
 * the variables when the data lacks it. Changed quads are cached by quad, sprite and mask, and are
 * either retextured directly or, when a mask is given, built by MaskedFaceGeometry.
 */
package zone.moddev.mc.lib.machine.neoforge.client;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import zone.moddev.mc.lib.machine.neoforge.MachineVisualState;
import zone.moddev.mc.lib.machine.presentation.EmissiveMask;
import zone.moddev.mc.lib.machine.presentation.VisualCondition;

final class FaceTextureModel extends BakedModelWrapper<BakedModel> {
    private final List<Rule> rules;
    /**
     * The property is created per instance, so selections stored by different FaceTextureModels
     * never collide in shared model data.
     */
    private final ModelProperty<Map<Direction, Rule>> selection = new ModelProperty<>();
    /**
     * Bounded to 1024 changes; values are lists to match MaskedFaceGeometry.apply, and the plain
     * path wraps its single quad in a list.
     */
    private final LoadingCache<Change, List<BakedQuad>> retextured = CacheBuilder.newBuilder().maximumSize(1024)
            .build(CacheLoader.from(change -> change.mask() == null
                    ? List.of(retexture(change.quad(), change.texture()))
                    : MaskedFaceGeometry.apply(change.quad(), change.texture(), change.mask())));

    FaceTextureModel(BakedModel base, List<Rule> rules) {
        super(base);
        this.rules = List.copyOf(rules);
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        ModelData child = originalModel.getModelData(level, pos, state, data);
        Map<String, Object> values = data.get(MachineVisualState.VARIABLES);
        // The selection is stored even when empty, while the variables are copied only when
        // present.
        ModelData.Builder result = child.derive().with(selection, select(values == null ? Map.of() : values));
        if (values != null) result.with(MachineVisualState.VARIABLES, values);
        return result.build();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        // This overload uses empty data, so rules are chosen against an empty variable map.
        return getQuads(state, side, random, ModelData.EMPTY, null);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
        List<BakedQuad> source = originalModel.getQuads(state, side, random, data, type);
        Map<Direction, Rule> selected = data.get(selection);
        if (selected == null) {
            Map<String, Object> values = data.get(MachineVisualState.VARIABLES);
            selected = select(values == null ? Map.of() : values);
        }
        // With no rule selected, the base quads are returned unchanged.
        if (selected.isEmpty()) return source;
        Map<Direction, Rule> textures = selected;
        return source.stream().flatMap(quad -> {
            Rule replacement = textures.get(quad.getDirection());
            // Quads on faces without a rule, or already on the rule's sprite with no mask, are
            // kept as they are; flatMap splices in every quad of a replacement list.
            return (replacement == null || (replacement.texture() == quad.getSprite() && replacement.mask() == null)
                    ? List.of(quad) : retextured.getUnchecked(new Change(quad, replacement.texture(), replacement.mask()))).stream();
        }).toList();
    }

    private Map<Direction, Rule> select(Map<String, Object> snapshot) {
        EnumMap<Direction, Rule> selected = new EnumMap<>(Direction.class);
        // Rules are checked in list order, and the first rule whose condition holds claims its
        // face; later rules for that face are not tested.
        for (Rule rule : rules) if (!selected.containsKey(rule.face()) && rule.condition().test(snapshot))
            selected.put(rule.face(), rule);
        return Map.copyOf(selected);
    }

    /**
     * Keeps the tint, direction, shading and ambient occlusion of the quad and changes only its
     * UVs and sprite, on a cloned vertex array.
     */
    private static BakedQuad retexture(BakedQuad quad, TextureAtlasSprite texture) {
        int[] vertices = quad.getVertices().clone();
        TextureAtlasSprite original = quad.getSprite();
        for (int vertex = 0; vertex < 4; vertex++) {
            int uv = vertex * IQuadTransformer.STRIDE + IQuadTransformer.UV0;
            // Each UV is turned from atlas space into a position inside the old sprite; a vertex
            // halfway across the old sprite, for example, lands halfway across the new one.
            float u = original.getUOffset(Float.intBitsToFloat(vertices[uv]));
            float v = original.getVOffset(Float.intBitsToFloat(vertices[uv + 1]));
            // Carry the sprite-local UVs over onto the replacement sprite.
            vertices[uv] = Float.floatToRawIntBits(texture.getU(u));
            vertices[uv + 1] = Float.floatToRawIntBits(texture.getV(v));
        }
        return new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), texture, quad.isShade(), quad.hasAmbientOcclusion());
    }

    /**
     * face is already a world direction after bake's rotation; mask is null for a plain swap.
     */
    record Rule(Direction face, VisualCondition condition, TextureAtlasSprite texture, EmissiveMask mask) {}

    /**
     * Cache key, compared through the record's equals over quad, sprite and mask.
     */
    private record Change(BakedQuad quad, TextureAtlasSprite texture, EmissiveMask mask) {}
}
