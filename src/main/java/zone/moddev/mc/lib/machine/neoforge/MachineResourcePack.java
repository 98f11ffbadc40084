/*
 * Generates an in-memory pack of JSON files for the machine definitions and serves it to the
 * game's resource loader. register adds a repository source that creates a required, built-in pack
 * placed at the bottom for the event's pack type. Each opened instance calls build once in its
 * constructor and keeps the resulting unmodifiable map. For client resources build writes block
 * models, item models, blockstates and language files; for server data it writes loot tables and
 * mineable tags. The lookup overrides answer only for the pack type chosen at construction, and
 * getRootResource produces pack.mcmeta on demand.
 */
package zone.moddev.mc.lib.machine.neoforge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.SharedConstants;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import zone.moddev.mc.lib.machine.definition.MachineDefinition;
import zone.moddev.mc.lib.machine.definition.MachineFacing;
import zone.moddev.mc.lib.machine.presentation.ConditionalFaceTexture;
import zone.moddev.mc.lib.machine.presentation.ConditionalModelPart;

/** Generates runtime assets and data for the known machine definitions. */
public final class MachineResourcePack extends AbstractPackResources {
    /**
     * Fixed at construction; getResource, listResources and getNamespaces return nothing for any
     * other pack type.
     */
    private final PackType type;
    /**
     * Keys are full pack paths such as mod:models/block/press.json and values are UTF-8 JSON
     * bytes; the map is filled once by build and cannot be modified.
     */
    private final Map<ResourceLocation, byte[]> files;

    private MachineResourcePack(PackLocationInfo info, PackType type) {
        super(info);
        this.type = type;
        this.files = build(type);
    }

    public static void register(AddPackFindersEvent event) {
        var type = event.getPackType();
        // The lambda runs whenever the repository scans for packs; both open methods construct a
        // fresh instance, so the file map is regenerated on every open.
        event.addRepositorySource(consumer -> {
            var info = new PackLocationInfo(
                "mmdlib_machine_defaults",
                Component.literal("MMDLib machine defaults"),
                PackSource.BUILT_IN,
                Optional.empty());
            Pack.ResourcesSupplier resources = new Pack.ResourcesSupplier() {
                @Override
                public PackResources openPrimary(PackLocationInfo location) {
                    return new MachineResourcePack(location, type);
                }

                @Override
                public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
                    return new MachineResourcePack(location, type);
                }
            };
            // readMetaAndCreate opens the pack to read pack.mcmeta through getRootResource; the
            // selection config marks it required, placed at the bottom, with a fixed position.
            Pack pack = Pack.readMetaAndCreate(
                info,
                resources,
                type,
                new PackSelectionConfig(true, Pack.Position.BOTTOM, true));
            // A null pack means the metadata could not be read, so scanning fails instead of
            // silently dropping the machine assets.
            if (pack == null) {
                throw new IllegalStateException("Could not create machine resource pack");
            }
            consumer.accept(pack);
        });
    }

    public static Map<ResourceLocation, byte[]> build(PackType type) {
        return build(type, MachineContent.definitions());
    }

    /**
     * Language objects and tag arrays are shared by many machines, so they are gathered per
     * namespace or per tag during the loop and written only afterwards. TreeMap keeps the output
     * in sorted key order.
     */
    public static Map<ResourceLocation, byte[]> build(
            PackType type, Map<ResourceLocation, MachineDefinition> definitions) {
        var files = new TreeMap<ResourceLocation, byte[]>();
        var languages = new TreeMap<String, JsonObject>();
        var tags = new TreeMap<ResourceLocation, JsonArray>();
        for (MachineDefinition machine : definitions.values()) {
            var id = machine.id();
            // Block model reference used by the item model, the blockstate variants and the _base
            // parent; for mod:press it is mod:block/press.
            var model = id.getNamespace() + ":block/" + id.getPath();
            if (type == PackType.CLIENT_RESOURCES) {
                var baseBlockModel = new JsonObject();
                // Without a base model the vanilla orientable parent is used and
                // machine.textures() supplies the texture variables directly; with a base model,
                // no textures are added here.
                baseBlockModel.addProperty(
                    "parent",
                    machine.baseModel() == null
                        ? "minecraft:block/orientable"
                        : machine.baseModel().toString());
                if (machine.baseModel() == null) {
                    var textures = new JsonObject();
                    machine.textures().forEach(textures::addProperty);
                    baseBlockModel.add("textures", textures);
                }
                JsonObject blockModel = baseBlockModel;
                // With conditional appearance the plain model is stored as press_base and the main
                // model becomes a custom loader model whose base has parent mod:block/press_base.
                if (machine.hasConditionalAppearance()) {
                    put(files, id.withSuffix("_base"), "models/block/", blockModel);
                    blockModel = new JsonObject();
                    blockModel.addProperty("loader", "mmdlib:conditional_machine");
                    var base = new JsonObject();
                    base.addProperty("parent", model + "_base");
                    blockModel.add("base", base);
                    var variables = new JsonObject();
                    // Defaults are written as typed JSON; any value that is neither Boolean nor
                    // Number is cast to String, so another type throws ClassCastException.
                    machine.visualDefaults().forEach((name, value) -> {
                        if (value instanceof Boolean bool) {
                            variables.addProperty(name, bool);
                        } else if (value instanceof Number number) {
                            variables.addProperty(name, number);
                        } else {
                            variables.addProperty(name, (String) value);
                        }
                    });
                    blockModel.add("variables", variables);
                    var parts = new JsonArray();
                    for (ConditionalModelPart part : machine.modelParts()) {
                        var json = new JsonObject();
                        json.addProperty("id", part.id());
                        json.addProperty("when", part.when());
                        // A part without an overlay gets a model object holding only a parent set
                        // to part.model(); an overlay part embeds the overlay's model JSON and
                        // records its emissive flag.
                        var loaded = part.overlay() == null ? new JsonObject() : part.overlay().model();
                        if (part.overlay() == null) {
                            loaded.addProperty("parent", part.model().toString());
                        } else {
                            json.addProperty("emissive", part.overlay().emissive());
                        }
                        json.add("model", loaded);
                        parts.add(json);
                    }
                    blockModel.add("parts", parts);
                    var textures = new JsonObject();
                    if (machine.baseModel() == null) {
                        // The particle texture is taken from the "side" entry of the machine's
                        // textures.
                        textures.addProperty("particle", machine.textures().get("side"));
                    }
                    var faceTextures = new JsonArray();
                    // Rule i is stored under the texture variable face_texture_i, plus face_mask_i
                    // when it has a mask, and the rule refers to the variable name rather than the
                    // location; the second rule, for example, uses face_texture_1.
                    for (int i = 0; i < machine.faceTextures().size(); i++) {
                        ConditionalFaceTexture rule = machine.faceTextures().get(i);
                        var textureKey = "face_texture_" + i;
                        textures.addProperty(textureKey, rule.texture().toString());
                        var json = new JsonObject();
                        json.addProperty("face", rule.face().getSerializedName());
                        json.addProperty("when", rule.when());
                        json.addProperty("texture", textureKey);
                        if (rule.emissiveMask() != null) {
                            var maskKey = "face_mask_" + i;
                            textures.addProperty(maskKey, rule.emissiveMask().toString());
                            json.addProperty("emissive_mask", maskKey);
                        }
                        faceTextures.add(json);
                    }
                    blockModel.add("face_textures", faceTextures);
                    blockModel.add("textures", textures);
                    // The loader model's parent is vanilla block when there is no base model,
                    // otherwise the generated _base model.
                    blockModel.addProperty(
                        "parent", machine.baseModel() == null ? "minecraft:block/block" : model + "_base");
                }
                put(files, id, "models/block/", blockModel);
                var itemModel = new JsonObject();
                itemModel.addProperty("parent", model);
                put(files, id, "models/item/", itemModel);
                var variants = new JsonObject();
                // One variant per facing value with rotations from MachineFacing; horizontal
                // machines skip UP and DOWN, leaving four variants instead of six.
                for (var direction : Direction.values()) {
                    if (machine.behavior().facing().horizontal()
                            && direction.getAxis().isVertical()) {
                        continue;
                    }
                    var variant = new JsonObject();
                    variant.addProperty("model", model);
                    variant.addProperty("x", MachineFacing.modelX(direction));
                    variant.addProperty("y", MachineFacing.modelY(direction));
                    variants.add("facing=" + direction.getSerializedName(), variant);
                }
                var blockState = new JsonObject();
                blockState.add("variants", variants);
                put(files, id, "blockstates/", blockState);
                // Slashes in the path become dots, so mod:machines/press gets the key
                // block.mod.machines.press.
                var language = languages.computeIfAbsent(id.getNamespace(), key -> new JsonObject());
                language.addProperty(
                    "block." + id.getNamespace() + "." + id.getPath().replace('/', '.'), machine.name());
                // Uses the ResourceLocation string form, giving keys like mod:press.info.
                language.addProperty(id + ".info", machine.name());
                machine.groupNames()
                    .forEach((name, label) -> language.addProperty(machine.groupTranslationKey(name), label));
                // Only declared processing types get a jei.namespace.path name; when several
                // machines declare the same type, JsonObject keeps the last value and no duplicate
                // error is raised.
                machine.processingTypes().stream().filter(recipeType -> recipeType.declare()).forEach(recipeType -> {
                    var recipeId = recipeType.id();
                    languages
                        .computeIfAbsent(recipeId.getNamespace(), key -> new JsonObject())
                        .addProperty(
                            "jei." + recipeId.getNamespace() + "." + recipeId.getPath(), recipeType.name());
                });
            } else {
                // The loot table drops one block item, guarded by survives_explosion; the id is
                // concatenated straight into the JSON text.
                var lootTable = JsonParser.parseString(
                    "{\"type\":\"minecraft:block\",\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\""
                        + id
                        + "\"}],\"conditions\":[{\"condition\":\"minecraft:survives_explosion\"}]}]}");
                put(files, id, "loot_table/blocks/", lootTable);
                // Each machine id is appended to the array for its mineable tag.
                tags.computeIfAbsent(machine.mineable(), key -> new JsonArray()).add(id.toString());
            }
        }
        if (type == PackType.CLIENT_RESOURCES) {
            languages
                .computeIfAbsent("mmdlib", key -> new JsonObject())
                .addProperty(
                    "item.mmdlib.machine_recovery_capsule", "Machine Recovery Capsule");
            // putRaw is used because lang/en_us.json is already the full path and must not receive
            // a directory prefix or a second .json suffix.
            languages.forEach((namespace, language) -> putRaw(
                files, ResourceLocation.fromNamespaceAndPath(namespace, "lang/en_us.json"), language));
            // The recovery capsule item model uses the vanilla generated parent and the bundle
            // texture.
            put(
                files,
                MachineContent.RECOVERY,
                "models/item/",
                JsonParser.parseString(
                    "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"minecraft:item/bundle\"}}"));
        } else {
            tags.forEach((tag, values) -> {
                var json = new JsonObject();
                // replace false makes these entries merge with other packs' entries for the same
                // tag rather than overwrite them.
                json.addProperty("replace", false);
                json.add("values", values);
                put(files, tag, "tags/block/", json);
            });
        }
        return Collections.unmodifiableMap(files);
    }

    /**
     * Builds the pack path from id and directory: mod:press with "models/block/" becomes
     * mod:models/block/press.json.
     */
    private static void put(
            Map<ResourceLocation, byte[]> files, ResourceLocation id, String directory, JsonElement value) {
        putRaw(files, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), directory + id.getPath() + ".json"), value);
    }

    private static void putRaw(Map<ResourceLocation, byte[]> files, ResourceLocation id, JsonElement value) {
        // Any second write to the same path throws, for example two definitions sharing an id, or
        // a machine mod:press_base alongside a conditional mod:press, whose generated base model
        // takes that path.
        if (files.putIfAbsent(id, value.toString().getBytes(StandardCharsets.UTF_8)) != null) {
            throw new IllegalArgumentException("Duplicate generated resource " + id);
        }
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        // Only pack.mcmeta is served from the root; path elements are joined with "/" before
        // comparing.
        if (!String.join("/", elements).equals("pack.mcmeta")) {
            return null;
        }
        // pack_format comes from the running game version for this pack's type, and the bytes are
        // rebuilt on every call.
        var metadata = ("{\"pack\":{\"pack_format\":"
                + SharedConstants.getCurrentVersion().getPackVersion(this.type)
                + ",\"description\":\"MMDLib generated machine defaults\"}}")
            .getBytes(StandardCharsets.UTF_8);
        return () -> new ByteArrayInputStream(metadata);
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        // A request for the other pack type or an unknown path yields null.
        var data = type == this.type ? this.files.get(id) : null;
        return data == null ? null : () -> new ByteArrayInputStream(data);
    }

    @Override
    public void listResources(
            PackType type, String namespace, String path, PackResources.ResourceOutput output) {
        if (type != this.type) {
            return;
        }
        this.files.forEach((id, data) -> {
            // Matching on path plus "/" lists everything under a folder, so "models" matches
            // models/block/press.json but not modelsx/a.json.
            if (id.getNamespace().equals(namespace) && id.getPath().startsWith(path + "/")) {
                output.accept(id, () -> new ByteArrayInputStream(data));
            }
        });
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        if (type != this.type) {
            return Set.of();
        }
        var namespaces = new HashSet<String>();
        // Namespaces are derived from the generated keys and returned as an immutable copy.
        this.files.keySet().forEach(id -> namespaces.add(id.getNamespace()));
        return Set.copyOf(namespaces);
    }

    @Override
    public void close() {}
}
