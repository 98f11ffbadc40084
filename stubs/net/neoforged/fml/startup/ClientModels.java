// Stand-in for the client's model bake (Minecraft's ModelManager and ModelBakery with NeoForge's geometry loaders): each
// variant of each block state file in the client packs is baked from its model, the model's parents read from the packs
// (the top pack wins); a model naming a "loader" is read by that registered geometry loader and baked in the context of
// its own file. Every texture is a plain 16x16 sprite (nothing is drawn). Unreadable models are logged and left out;
// item models are not baked.
package net.neoforged.fml.startup;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.math.Transformation;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

final class ClientModels {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientModels.class);
    private static final JsonDeserializationContext CONTEXT = new JsonDeserializationContext() {
        @Override public <T> T deserialize(JsonElement json, Type type) { return BlockModel.GSON.fromJson(json, type); }
    };

    private ClientModels() {
    }

    static Map<ModelResourceLocation, BakedModel> bake(List<PackResources> packs, Map<ResourceLocation, IGeometryLoader<?>> loaders) {
        var states = new java.util.TreeSet<ResourceLocation>();
        for (PackResources pack : packs) for (String namespace : pack.getNamespaces(PackType.CLIENT_RESOURCES))
            pack.listResources(PackType.CLIENT_RESOURCES, namespace, "blockstates", (file, io) -> {
                if (file.getPath().endsWith(".json")) states.add(file);
            });
        var baked = new HashMap<ModelResourceLocation, BakedModel>();
        for (ResourceLocation file : states) {
            var block = file.withPath(file.getPath().substring("blockstates/".length(), file.getPath().length() - ".json".length()));
            try {
                JsonObject json = read(packs, file);
                if (json.has("variants")) for (var variant : json.getAsJsonObject("variants").entrySet()) {
                    // Only the first entry of a weighted variant list is baked, while the game
                    // bakes all of them into one weighted model; a file with only multipart gets
                    // no models.
                    JsonObject chosen = (variant.getValue().isJsonArray() ? variant.getValue().getAsJsonArray().get(0) : variant.getValue()).getAsJsonObject();
                    baked.put(new ModelResourceLocation(block, variant.getKey()), bake(packs, loaders, ResourceLocation.parse(chosen.get("model").getAsString()),
                            chosen.has("x") ? chosen.get("x").getAsInt() : 0, chosen.has("y") ? chosen.get("y").getAsInt() : 0));
                }
            } catch (RuntimeException error) {
                LOGGER.warn("Cannot bake the models of {}: {}", block, error.getMessage());
            }
        }
        return baked;
    }

    private static BakedModel bake(List<PackResources> packs, Map<ResourceLocation, IGeometryLoader<?>> loaders, ResourceLocation id, int x, int y) {
        JsonObject json = read(packs, id.withPath("models/" + id.getPath() + ".json"));
        if (json == null) throw new IllegalArgumentException("No model " + id);
        Transformation rotation = new Transformation(new Matrix4f().rotateY((float) Math.toRadians(-y)).rotateX((float) Math.toRadians(-x)));
        // Only the rotation is set, so a variant's uvlock is never applied; the game's variant
        // state carries it.
        ModelState state = new ModelState() {
            @Override public Transformation getRotation() { return rotation; }
        };
        BlockModel owner = BlockModel.GSON.fromJson(json, BlockModel.class);
        java.util.function.Function<ResourceLocation, net.minecraft.client.resources.model.UnbakedModel> models = parent -> {
            JsonObject file = read(packs, parent.withPath("models/" + parent.getPath() + ".json"));
            return file == null ? null : BlockModel.GSON.fromJson(file, BlockModel.class);
        };
        owner.resolveParents(models);
        java.util.function.Function<Material, TextureAtlasSprite> sprites = material -> new TextureAtlasSprite(material.atlasLocation(),
                new SpriteContents(material.texture(), 16, 16, null), 16, 16, 0, 0);
        if (!json.has("loader")) return owner.bake(null, owner, sprites, state, true);
        var loader = loaders.get(ResourceLocation.parse(json.get("loader").getAsString()));
        if (loader == null) throw new IllegalArgumentException("Unknown model loader " + json.get("loader").getAsString());
        var geometry = loader.read(json, CONTEXT);
        // The root transform is always identity and the item transforms always none, whatever the
        // model's transform and display say; NeoForge's baking context reads both from the model
        // file.
        var context = new IGeometryBakingContext() {
            @Override public Material getMaterial(String name) { return owner.getMaterial(name); }
            @Override public boolean isGui3d() { return true; }
            @Override public boolean useBlockLight() { return true; }
            @Override public boolean useAmbientOcclusion() { return owner.hasAmbientOcclusion(); }
            @Override public ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
            @Override public Transformation getRootTransform() { return Transformation.identity(); }
        };
        geometry.resolveParents(models, context);
        return geometry.bake(context, null, sprites, state, ItemOverrides.EMPTY);
    }

    // The file from the top pack that has it.
    private static JsonObject read(List<PackResources> packs, ResourceLocation file) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            var io = packs.get(i).getResource(PackType.CLIENT_RESOURCES, file);
            if (io == null) continue;
            try (var reader = new InputStreamReader(io.get(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (java.io.IOException | RuntimeException error) {
                throw new IllegalArgumentException("Cannot read " + file + ": " + error.getMessage(), error);
            }
        }
        return null;
    }
}
