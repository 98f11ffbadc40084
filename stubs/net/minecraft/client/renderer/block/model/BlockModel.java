// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BlockModel: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer.block.model;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * A JSON block model: parent, textures and axis-aligned cuboid elements. Baking turns each element face into a
 * quad in the block vertex format; element rotations and uv locking are not supported.
 */
public class BlockModel implements UnbakedModel {
    public static final Gson GSON = new GsonBuilder().registerTypeAdapter(BlockModel.class, new Deserializer()).create();
    private static final String[] FACES = {"down", "up", "north", "south", "west", "east"};

    private final ResourceLocation parentLocation;
    private final Map<String, String> textureMap;
    private final List<Element> elements;
    private final Boolean ambientOcclusion;
    private final boolean sideLit;
    public BlockModel parent;

    public BlockModel(ResourceLocation parentLocation, Map<String, String> textureMap, Boolean ambientOcclusion,
                      boolean sideLit, List<Element> elements) {
        this.parentLocation = parentLocation;
        this.textureMap = Map.copyOf(textureMap);
        this.ambientOcclusion = ambientOcclusion;
        this.sideLit = sideLit;
        this.elements = List.copyOf(elements);
    }

    public List<Element> getElements() {
        return elements.isEmpty() && parent != null ? parent.getElements() : elements;
    }

    public boolean hasAmbientOcclusion() {
        return ambientOcclusion != null ? ambientOcclusion : parent == null || parent.hasAmbientOcclusion();
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> models) {
        if (parentLocation == null || parent != null) return;
        if (models.apply(parentLocation) instanceof BlockModel model) {
            parent = model;
            model.resolveParents(models);
        }
    }

    /** The material of a texture variable, following '#' references through the parents. */
    public Material getMaterial(String name) {
        String value = name.startsWith("#") ? name.substring(1) : name;
        for (int depth = 0; depth < 16; depth++) {
            String next = lookup(value);
            if (next == null) return missing();
            if (!next.startsWith("#")) return new Material(blockAtlas(), ResourceLocation.parse(next));
            value = next.substring(1);
        }
        return missing();
    }

    private String lookup(String name) {
        for (BlockModel model = this; model != null; model = model.parent) {
            String value = model.textureMap.get(name);
            if (value != null) return value;
        }
        return null;
    }

    private static ResourceLocation blockAtlas() {
        return ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    }

    private static Material missing() {
        return new Material(blockAtlas(), ResourceLocation.withDefaultNamespace("missingno"));
    }

    public BakedModel bake(ModelBaker baker, BlockModel model, Function<Material, TextureAtlasSprite> sprites,
                           ModelState state, boolean guiLight3d) {
        Matrix4f rotation = state.getRotation().getMatrix();
        List<BakedQuad> unculled = new ArrayList<>();
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (Element element : getElements()) {
            for (var entry : element.faces().entrySet()) {
                Face face = entry.getValue();
                TextureAtlasSprite sprite = sprites.apply(getMaterial(face.texture()));
                Direction side = Direction.rotate(rotation, entry.getKey());
                BakedQuad quad = bakeFace(element, entry.getKey(), face, sprite, rotation, side);
                if (face.cullFace() == null) unculled.add(quad);
                else culled.computeIfAbsent(Direction.rotate(rotation, face.cullFace()), ignored -> new ArrayList<>()).add(quad);
            }
        }
        // This stub always builds the baked model with NO_TRANSFORMS and ItemOverrides.EMPTY. In
        // Minecraft, the "display" transforms and "overrides" of the model and its parents are
        // carried into the baked model.
        return new SimpleBakedModel(unculled, culled, hasAmbientOcclusion(), sideLit, guiLight3d,
                sprites.apply(getMaterial("particle")), ItemTransforms.NO_TRANSFORMS, ItemOverrides.EMPTY);
    }

    private BakedQuad bakeFace(Element element, Direction direction, Face face, TextureAtlasSprite sprite,
                               Matrix4f rotation, Direction side) {
        Vector3f from = element.from(), to = element.to();
        float x0 = from.x() / 16, y0 = from.y() / 16, z0 = from.z() / 16;
        float x1 = to.x() / 16, y1 = to.y() / 16, z1 = to.z() / 16;
        float[][] corners = switch (direction) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        float[] uv = face.uv() != null ? face.uv() : defaultUv(direction, from, to);
        int[] vertices = new int[32];
        Vector3f[] positions = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            positions[i] = new Vector3f(corners[i][0] - 0.5F, corners[i][1] - 0.5F, corners[i][2] - 0.5F);
            rotation.transformPosition(positions[i]).add(0.5F, 0.5F, 0.5F);
        }
        Vector3f normal = new Vector3f(positions[2]).sub(positions[1])
                .cross(new Vector3f(positions[0]).sub(positions[1])).normalize();
        int packedNormal = ((byte) Math.round(normal.x() * 127) & 0xFF) | ((byte) Math.round(normal.y() * 127) & 0xFF) << 8
                | ((byte) Math.round(normal.z() * 127) & 0xFF) << 16;
        for (int i = 0; i < 4; i++) {
            int offset = i * 8;
            vertices[offset] = Float.floatToRawIntBits(positions[i].x());
            vertices[offset + 1] = Float.floatToRawIntBits(positions[i].y());
            vertices[offset + 2] = Float.floatToRawIntBits(positions[i].z());
            vertices[offset + 3] = -1;
            float u = i == 0 || i == 1 ? uv[0] : uv[2];
            float v = i == 0 || i == 3 ? uv[1] : uv[3];
            vertices[offset + 4] = Float.floatToRawIntBits(sprite.getU(u / 16));
            vertices[offset + 5] = Float.floatToRawIntBits(sprite.getV(v / 16));
            vertices[offset + 6] = 0;
            vertices[offset + 7] = packedNormal;
        }
        return new BakedQuad(vertices, face.tintIndex(), side, sprite, element.shade(), hasAmbientOcclusion());
    }

    private static float[] defaultUv(Direction direction, Vector3f from, Vector3f to) {
        return switch (direction) {
            case DOWN -> new float[] {from.x(), 16 - to.z(), to.x(), 16 - from.z()};
            case UP -> new float[] {from.x(), from.z(), to.x(), to.z()};
            case NORTH -> new float[] {16 - to.x(), 16 - to.y(), 16 - from.x(), 16 - from.y()};
            case SOUTH -> new float[] {from.x(), 16 - to.y(), to.x(), 16 - from.y()};
            case WEST -> new float[] {from.z(), 16 - to.y(), to.z(), 16 - from.y()};
            case EAST -> new float[] {16 - to.z(), 16 - to.y(), 16 - from.z(), 16 - from.y()};
        };
    }

    /** An axis-aligned cuboid in 0..16 model units. */
    public record Element(Vector3f from, Vector3f to, Map<Direction, Face> faces, boolean shade) {}

    /** One face of an element: its texture variable, uv in 0..16 (or null for the default), cull side and tint. */
    public record Face(String texture, float[] uv, Direction cullFace, int tintIndex) {}

    public static class Deserializer implements JsonDeserializer<BlockModel> {
        @Override
        public BlockModel deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject();
            ResourceLocation parent = object.has("parent") ? ResourceLocation.parse(object.get("parent").getAsString()) : null;
            Map<String, String> textures = new HashMap<>();
            if (object.has("textures"))
                for (var entry : object.getAsJsonObject("textures").entrySet())
                    textures.put(entry.getKey(), entry.getValue().getAsString());
            Boolean ambientOcclusion = object.has("ambientocclusion") ? object.get("ambientocclusion").getAsBoolean() : null;
            // In this stub, any gui_light value other than "front" counts as side lighting.
            // Minecraft accepts only "front" and "side" and throws on anything else.
            boolean sideLit = !object.has("gui_light") || !"front".equals(object.get("gui_light").getAsString());
            List<Element> elements = new ArrayList<>();
            if (object.has("elements")) for (JsonElement element : object.getAsJsonArray("elements"))
                elements.add(element(element.getAsJsonObject()));
            // This stub never reads keys such as "display" and "overrides", although Minecraft
            // parses them.
            return new BlockModel(parent, textures, ambientOcclusion, sideLit, elements);
        }

        private static Element element(JsonObject json) {
            Map<Direction, Face> faces = new EnumMap<>(Direction.class);
            for (var entry : json.getAsJsonObject("faces").entrySet()) {
                if (!List.of(FACES).contains(entry.getKey())) throw new JsonParseException("Unknown face: " + entry.getKey());
                JsonObject face = entry.getValue().getAsJsonObject();
                float[] uv = null;
                if (face.has("uv")) {
                    JsonArray array = face.getAsJsonArray("uv");
                    uv = new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat(),
                            array.get(3).getAsFloat()};
                }
                Direction cull = face.has("cullface") ? direction(face.get("cullface").getAsString()) : null;
                // This stub ignores a face's "rotation" entry. Minecraft reads it and turns that
                // face's texture by the given number of degrees.
                faces.put(direction(entry.getKey()), new Face(face.get("texture").getAsString(), uv, cull,
                        face.has("tintindex") ? face.get("tintindex").getAsInt() : -1));
            }
            // This stub takes the coordinates as given. Minecraft rejects "from" and "to" values
            // outside -16 to 32.
            return new Element(vector(json.getAsJsonArray("from")), vector(json.getAsJsonArray("to")), faces,
                    !json.has("shade") || json.get("shade").getAsBoolean());
        }

        private static Direction direction(String name) {
            return Direction.valueOf(name.toUpperCase(Locale.ROOT));
        }

        private static Vector3f vector(JsonArray array) {
            return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
        }
    }
}
