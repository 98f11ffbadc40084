/*
 * Reads a custom geometry JSON and bakes it into a composite model whose children can change with
 * machine variables. The JSON holds typed variable defaults, a base block model, optional
 * conditional parts and optional per-face texture rules. The loader registered here calls read,
 * which compiles every condition against the defaults; resolveParents then prepares the inline
 * block models before bake turns them into the children. At render time each part reads the
 * variable map from ModelData and hides itself when its condition fails, and the base child is
 * wrapped in FaceTextureModel when face rules exist. Most missing or malformed fields surface as a
 * JsonParseException.
 */
package zone.moddev.mc.lib.machine.neoforge.client;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.CompositeModel;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;
import net.neoforged.neoforge.client.model.geometry.UnbakedGeometryHelper;

import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.machine.neoforge.MachineVisualState;
import zone.moddev.mc.lib.machine.presentation.EmissiveMask;
import zone.moddev.mc.lib.machine.presentation.VisualCondition;
import zone.moddev.mc.lib.machine.presentation.VisualVariables;

/**
 * Loads root and conditional models as separately baked descendants of one composite.
 * <p>Unbaked children are given inline as JSON objects and baked with the ordinary block model baking.
 */
@EventBusSubscriber(modid = "mmdlib", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ConditionalMachineModel implements IUnbakedGeometry<ConditionalMachineModel> {
    /**
     * Root block model, baked as the child named base; its baked form also supplies the
     * composite's particle icon.
     */
    private final BlockModel base;
    /**
     * Conditional overlays in JSON order; read makes sure no id repeats or equals base.
     */
    private final List<Part> parts;
    /**
     * Face texture rules in JSON order, which matters because FaceTextureModel keeps the first
     * matching rule for each face.
     */
    private final List<FaceTexture> faceTextures;

    private record Part(String id, BlockModel model, VisualCondition condition, boolean emissive) {}

    /**
     * Front-relative face tied to a texture name that the baking context resolves; emissiveMask is
     * null when the JSON gives none.
     */
    private record FaceTexture(RelativeFace face, String texture, VisualCondition condition, String emissiveMask) {}

    private ConditionalMachineModel(BlockModel base, List<Part> parts, List<FaceTexture> faceTextures) {
        this.base = base;
        this.parts = List.copyOf(parts);
        this.faceTextures = List.copyOf(faceTextures);
    }

    @SubscribeEvent
    public static void register(ModelEvent.RegisterGeometryLoaders event) {
        IGeometryLoader<ConditionalMachineModel> loader = ConditionalMachineModel::read;
        // Model files that name mmdlib:conditional_machine as their loader are parsed by read.
        event.register(ResourceLocation.parse("mmdlib:conditional_machine"), loader);
    }

    private static ConditionalMachineModel read(JsonObject json, JsonDeserializationContext context) {
        try {
            HashMap<String, Object> defaults = new HashMap<>();
            // The variables object is required: when it is absent, getAsJsonObject yields null and
            // the NullPointerException is rethrown as a JsonParseException below.
            for (var entry : json.getAsJsonObject("variables").entrySet()) {
                JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
                // Booleans stay Boolean, every number becomes a Double (so 3 becomes 3.0) and any
                // other primitive is kept as its string; a non-primitive value throws from
                // getAsJsonPrimitive.
                Object fallback = value.isBoolean() ? value.getAsBoolean()
                        : value.isNumber() ? value.getAsDouble() : value.getAsString();
                // The returned kind is unused here; if the call throws IllegalArgumentException,
                // read reports the whole model as invalid.
                VisualVariables.Kind.of(fallback);
                defaults.put(entry.getKey(), fallback);
            }
            ArrayList<Part> parts = new ArrayList<>();
            HashSet<String> ids = new HashSet<>();
            // Seeding the set with base reserves the key that bake gives the root child, and a
            // repeated id would otherwise only fail later when ImmutableMap.Builder.build meets
            // the duplicate key at bake time.
            ids.add("base");
            // The parts array is optional; when it is absent an empty array is iterated.
            for (JsonElement element : json.has("parts") ? json.getAsJsonArray("parts") : new JsonArray()) {
                JsonObject part = element.getAsJsonObject();
                String id = part.get("id").getAsString();
                if (!ids.add(id)) throw new JsonParseException("Duplicate or reserved model part " + id);
                // model, id and when are required; emissive defaults to false when absent.
                parts.add(new Part(id, context.deserialize(part.get("model"), BlockModel.class),
                        VisualCondition.compile(part.get("when").getAsString(), defaults),
                        part.has("emissive") && part.get("emissive").getAsBoolean()));
            }
            ArrayList<FaceTexture> faceTextures = new ArrayList<>();
            // face_textures is optional and keeps its JSON order.
            if (json.has("face_textures")) for (JsonElement element : json.getAsJsonArray("face_textures")) {
                JsonObject rule = element.getAsJsonObject();
                // Face names are upper-cased with Locale.ROOT so parsing does not depend on the
                // platform locale; a name that matches no RelativeFace makes valueOf throw, which
                // is reported as invalid.
                faceTextures.add(new FaceTexture(
                        RelativeFace.valueOf(rule.get("face").getAsString().toUpperCase(Locale.ROOT)),
                        rule.get("texture").getAsString(),
                        VisualCondition.compile(rule.get("when").getAsString(), defaults),
                        rule.has("emissive_mask") ? rule.get("emissive_mask").getAsString() : null));
            }
            return new ConditionalMachineModel(context.deserialize(json.get("base"), BlockModel.class), parts, faceTextures);
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new JsonParseException("Invalid conditional machine model: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> models, IGeometryBakingContext context) {
        // Every inline model resolves its own parent chain before baking; the baking context is
        // not used here.
        base.resolveParents(models);
        parts.forEach(part -> part.model().resolveParents(models));
    }

    @Override
    public BakedModel bake(IGeometryBakingContext context, ModelBaker baker,
                           Function<Material, TextureAtlasSprite> sprites, ModelState state, ItemOverrides overrides) {
        // The root transform is composed into the state only when it is not the identity, and the
        // base, every part and the face mapping below all use this same state, so they stay
        // aligned.
        if (!context.getRootTransform().isIdentity())
            state = UnbakedGeometryHelper.composeRootTransformIntoModelState(state, context.getRootTransform());
        BakedModel baseModel = base.bake(baker, base, sprites, state, true);
        ImmutableMap.Builder<String, BakedModel> children = ImmutableMap.builder();
        ArrayList<FaceTextureModel.Rule> textureRules = new ArrayList<>();
        for (FaceTexture rule : faceTextures) {
            // The relative face is first mapped with NORTH as the front, then rotated by the
            // state's rotation matrix, so a rule follows the block when its variant is rotated.
            Direction face = Direction.rotate(state.getRotation().getMatrix(), rule.face().toWorld(Direction.NORTH));
            // Mask textures are read from their atlas sprite at bake time; rules without a mask
            // keep null, which FaceTextureModel treats as a plain texture swap.
            EmissiveMask mask = rule.emissiveMask() == null ? null
                    : readMask(sprites.apply(context.getMaterial(rule.emissiveMask())));
            // The texture name goes through the context's getMaterial like any other texture
            // reference of the model.
            textureRules.add(new FaceTextureModel.Rule(face, rule.condition(), sprites.apply(context.getMaterial(rule.texture())), mask));
        }
        // Without face rules the base child is the plain baked model, with no wrapper in between.
        children.put("base", textureRules.isEmpty() ? baseModel : new FaceTextureModel(baseModel, textureRules));
        // Each part is baked with the same sprites and state as the base, then wrapped so its
        // condition and emission apply per render.
        for (Part part : parts) children.put(part.id(),
                new ConditionalPart(part.model().bake(baker, part.model(), sprites, state, true), part.condition(), part.emissive()));
        // The particle icon comes from the base, and the last argument lists only the unwrapped
        // base model, so parts and face rules are absent from that list.
        return new CompositeModel.Baked(context.isGui3d(), context.useBlockLight(), context.useAmbientOcclusion(),
                baseModel.getParticleIcon(), context.getTransforms(), overrides, children.build(), ImmutableList.of(baseModel));
    }

    /**
     * Turns a mask sprite into a one-bit grid: a pixel counts as 1 only when its alpha and its
     * brightest colour channel are both at least 128.
     */
    private static EmissiveMask readMask(TextureAtlasSprite sprite) {
        // A missing texture would otherwise be read as a mask of its placeholder pattern, so the
        // bake fails instead.
        if (sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation()))
            throw new JsonParseException("Missing emissive mask texture");
        SpriteContents contents = sprite.contents();
        NativeImage image = contents.getOriginalImage();
        // An animated sprite's source image holds several frames and so differs in size from the
        // sprite; only single-frame images pass.
        if (image.getWidth() != contents.width() || image.getHeight() != contents.height())
            throw new JsonParseException("Emissive masks must be static single-frame textures: " + contents.name());
        return EmissiveMask.read(contents.width(), contents.height(), (x, y) -> {
            int rgba = image.getPixelRGBA(x, y);
            // For 0xFF2040A0 the alpha byte is 255 and the brightest of the lower three bytes is
            // 0xA0 = 160, giving 1; with alpha 0x7F (127) the same colour gives 0. The max does
            // not depend on which channel each low byte holds.
            int brightness = Math.max(rgba & 0xff, Math.max((rgba >>> 8) & 0xff, (rgba >>> 16) & 0xff));
            return ((rgba >>> 24) & 0xff) >= 128 && brightness >= 128 ? 1 : 0;
        });
    }

    /**
     * Wraps one baked part so it gives quads and render types only while its condition holds for
     * the current variables.
     */
    private static final class ConditionalPart extends BakedModelWrapper<BakedModel> {
        private final VisualCondition condition;
        private final boolean emissive;
        /**
         * Full-bright copies of this part's quads, bounded to 64 entries; evicted copies are
         * rebuilt on demand.
         */
        private final LoadingCache<BakedQuad, BakedQuad> lit = CacheBuilder.newBuilder().maximumSize(64)
                .build(CacheLoader.from(ConditionalPart::light));

        private ConditionalPart(BakedModel model, VisualCondition condition, boolean emissive) {
            super(model);
            this.condition = condition;
            this.emissive = emissive;
        }

        /**
         * Works on a clone of the vertex data so the original quad is untouched, sets the packed
         * lightmap of all four vertices to 0x00f000f0, the highest block and sky light, and turns
         * off shading and ambient occlusion so the part is not darkened.
         */
        private static BakedQuad light(BakedQuad quad) {
            int[] vertices = quad.getVertices().clone();
            for (int i = 0; i < 4; i++) vertices[i * IQuadTransformer.STRIDE + IQuadTransformer.UV2] = 0x00f000f0;
            return new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), quad.getSprite(), false, false);
        }

        private boolean visible(ModelData data) {
            Map<String, Object> values = data.get(MachineVisualState.VARIABLES);
            // With no variables in the data the condition is tested against an empty map.
            return condition.test(values == null ? Map.of() : values);
        }

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos pos,
                                      BlockState state, ModelData data) {
            // The wrapped model's data comes first, then the incoming variables are copied into
            // it, so the data returned here still lets visible test the condition when it is
            // passed back to getQuads and getRenderTypes; with no variables the child data is
            // returned as is.
            ModelData child = originalModel.getModelData(level, pos, state, data);
            Map<String, Object> values = data.get(MachineVisualState.VARIABLES);
            return values == null ? child : child.derive().with(MachineVisualState.VARIABLES, values).build();
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side,
                                        RandomSource random, ModelData data, RenderType type) {
            // A hidden part skips the wrapped model entirely.
            if (!visible(data)) return List.of();
            List<BakedQuad> quads = originalModel.getQuads(state, side, random, data, type);
            // Each quad is swapped for its cached full-bright copy, keeping the list order.
            return emissive ? quads.stream().map(lit::getUnchecked).toList() : quads;
        }

        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state,
                                                 RandomSource random, ModelData data) {
            // With no render types while hidden, no render layer asks this part for quads.
            return visible(data) ? originalModel.getRenderTypes(state, random, data)
                    : ChunkRenderTypeSet.none();
        }
    }
}
