/*
 * Builds in-memory resource pack and data pack files for scripted content, each keyed by its
 * output path in a sorted map. assets handles fluids first and then material results: it expands
 * model and blockstate JSON templates, follows their parent and model references, and tints every
 * referenced texture with the material color. Standalone blocks and items get models whose
 * textures are expected in the user folder. All translation keys go into a single en_us lang file.
 * data collects tags and default loot tables, then applies the per-block loot options, which may
 * replace or remove those tables.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

import zone.moddev.mc.lib.common.factories.MaterialFactory;
import zone.moddev.mc.lib.common.types.MMDFluid;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialContentPlan;
import zone.moddev.mc.lib.common.types.MaterialPart;
import zone.moddev.mc.lib.common.types.MaterialProperties;

/**
 * Generated asset and data files for scripted materials, blocks, items and fluids.
 *
 * <p>The built-in templates use the __material__ placeholder, which is replaced by
 * the material or object name. The gray values of each texture template are
 * multiplied with the material color; an optional .untinted.png is then layered
 * on top of the result.
 */
final class ScriptMaterialResources {
    /**
     * Placeholder token that name operators rewrite in template paths and template file contents.
     */
    private static final String T = "__material__";
    /**
     * Material templates are read from this namespace and written back under it, and the material
     * tags and loot tables use it as well; fluids, standalone lang keys and standalone loot tables
     * use their own namespaces.
     */
    private static final String NS = "mmdlib";
    /**
     * Part ids that add the two worn armor layer textures for a material.
     */
    private static final Set<String> ARMOR = Set.of(
            "helmet", "chestplate", "leggings", "boots");
    private static final Logger LOGGER = LogUtils.getLogger();

    private ScriptMaterialResources() {
    }

    /**
     * Convenience overload that passes empty options and, through the next overload, an empty
     * fluid list.
     */
    static SortedMap<String, byte[]> assets(
            final Collection<MaterialFactory.Result> materials,
            final Collection<MaterialFactory.Result> blocks,
            final Collection<MaterialFactory.Result> items,
            final Map<ResourceLocation, ResourceLocation> basedOn,
            final MaterialTemplates templates,
            final Path userFolder) {
        // Map.of() means every lookup falls back to ScriptResourceOptions.DEFAULT.
        return assets(materials, blocks, items, basedOn, templates, userFolder, Map.of());
    }

    /**
     * Same as the full overload, but with no fluids.
     */
    static SortedMap<String, byte[]> assets(
            final Collection<MaterialFactory.Result> materials,
            final Collection<MaterialFactory.Result> blocks,
            final Collection<MaterialFactory.Result> items,
            final Map<ResourceLocation, ResourceLocation> basedOn,
            final MaterialTemplates templates,
            final Path userFolder,
            final Map<String, ScriptResourceOptions> options) {
        return assets(materials, blocks, items, List.of(), basedOn, templates, userFolder, options);
    }

    /**
     * Returns a TreeMap so output paths come out sorted. A later put to the same path replaces an
     * earlier one, so material output can overwrite fluid output for a shared path.
     */
    static SortedMap<String, byte[]> assets(
            final Collection<MaterialFactory.Result> materials,
            final Collection<MaterialFactory.Result> blocks,
            final Collection<MaterialFactory.Result> items,
            final Collection<MaterialFactory.Result> fluids,
            final Map<ResourceLocation, ResourceLocation> basedOn,
            final MaterialTemplates templates,
            final Path userFolder,
            final Map<String, ScriptResourceOptions> options) {
        final TreeMap<String, byte[]> files = new TreeMap<>();
        // Shared by every input kind and written once at the end; if a key repeats, the last put
        // wins.
        final TreeMap<String, String> lang = new TreeMap<>();
        for (final MaterialFactory.Result result : fluids) {
            fluidAssets(result.content().fluid(), options, files, lang);
        }
        for (final MaterialFactory.Result result : materials) {
            final MMDMaterial material = result.material();
            final String name = name(material);
            final MaterialContentPlan plan = result.content();
            // Maps each output texture path (placeholders replaced) to its template texture path,
            // for one material. A texture referenced by several models is therefore colorized only
            // once.
            final TreeMap<String, String> textures = new TreeMap<>();

            // Parts with no template found in models/item are skipped quietly here, unlike
            // standalone items, which log a warning.
            plan.items().forEach((part, item) -> templatePart(part, "models/item/", templates, basedOn)
                    .ifPresent(tpl -> expand("models/item/" + T + "_" + tpl,
                            materialNames(tpl, item.name().getPath(), name), templates, files, textures)));
            plan.blocks().forEach((part, block) -> templatePart(part, "blockstates/", templates, basedOn)
                    .ifPresent(tpl -> expand("blockstates/" + T + "_" + tpl,
                            materialNames(tpl, block.name().getPath(), name), templates, files, textures)));
            if (plan.fluid() != null) {
                // The molten templates are read whenever the plan has a fluid; if one is absent,
                // expand throws IllegalStateException.
                expand("blockstates/" + T + "_molten", s -> s.replace(T, name), templates, files, textures);
                expand("models/item/" + T + "_molten_bucket", s -> s.replace(T, name), templates, files, textures);
            }

            // Worn armor textures appear in no model JSON, so references never finds them and they
            // are added here directly.
            if (plan.items().keySet().stream().anyMatch(part -> ARMOR.contains(part.id()))) {
                for (final String layer : List.of("_layer_1", "_layer_2")) {
                    textures.put("models/armor/" + name + layer, "models/armor/" + T + layer);
                }
            }
            if (plan.items().keySet().stream().anyMatch(part -> part.id().equals("horse_armor"))) {
                // Horse armor is added here for the same reason: no model references it.
                textures.put("entity/horse/armor/horse_armor_" + name, "entity/horse/armor/horse_armor_" + T);
            }

            // ARGB color; colorize reads only its red, green and blue bytes.
            final int color = material.properties().color();
            textures.forEach((out, texture) -> {
                // The tint template is required. The .untinted.png overlay and the .png.mcmeta
                // animation file are optional and copied next to the output.
                final byte[] tint = templates.read("assets/" + NS + "/textures/" + texture + ".png")
                        .orElseThrow(() -> new IllegalStateException("No texture template " + texture));
                final String target = "assets/" + NS + "/textures/" + out + ".png";
                files.put(target, colorize(
                        tint,
                        templates.read("assets/" + NS + "/textures/" + texture + ".untinted.png"),
                        color));
                templates.read("assets/" + NS + "/textures/" + texture + ".png.mcmeta")
                        .ifPresent(meta -> files.put(target + ".mcmeta", meta));
            });

            // Material-level label used as the base of every part label; name() above has already
            // thrown if the material has no name.
            final String display = options
                    .getOrDefault(
                            ScriptResourceOptions.key("material", material.name().orElseThrow()),
                            ScriptResourceOptions.DEFAULT)
                    .label(display(name), display(name));
            plan.items().forEach((part, item) -> {
                // A part present in both maps gets only a block key, so a block's item is not
                // given a second, item-style name.
                if (!plan.blocks().containsKey(part)) {
                    lang.put(
                            "item." + NS + "." + item.name().getPath(),
                            ScriptResourceOptions
                                    .find(options, "item", item.name(), "item_module", part.templateId())
                                    .label(label(part.id(), display), display));
                }
            });
            plan.blocks().forEach((part, block) -> lang.put(
                    "block." + NS + "." + block.name().getPath(),
                    ScriptResourceOptions
                            .find(options, "block", block.name(), "block_module", part.templateId())
                            .label(label(part.id(), display), display)));
            // Entity labels skip the options lookup and always use the generated label.
            plan.entities().forEach((part, entity) -> lang.put(
                    "entity." + NS + "." + entity.name().getPath(), label(part.id(), display)));
            if (plan.fluid() != null) {
                lang.put("fluid_type." + NS + "." + name + "_molten", "Molten " + display);
                lang.put("item." + NS + "." + name + "_molten_bucket", "Molten " + display + " Bucket");
            }
        }
        // Standalone blocks keep their own namespace in lang keys, but their models are written
        // under NS and their textures are not generated; reportMissing warns about any the user
        // folder lacks.
        for (final MaterialFactory.Result result : blocks) {
            result.content().blocks().forEach((part, block) -> {
                final ResourceLocation id = block.name();
                lang.put(
                        "block." + id.getNamespace() + "." + id.getPath(),
                        ScriptResourceOptions.find(options, "block", id, "block_module", part.templateId())
                                .label(display(id.getPath()), display(id.getPath())));
                // A plain block template becomes block_facing when the factory data asks for a
                // redstone facing; that template must then exist, or expand throws.
                final Optional<String> tpl = templatePart(part, "blockstates/", templates, basedOn)
                        .map(found -> found.equals("block") && directional(part)
                                ? "block_facing"
                                : found);
                if (tpl.isEmpty()) {
                    noTemplate("block", id, part);
                    return;
                }
                final TreeMap<String, String> blockTextures = new TreeMap<>();
                final UnaryOperator<String> names = ownNames(tpl.get(), id.getPath());
                expand("blockstates/" + T + "_" + tpl.get(), names, templates, files, blockTextures);
                // An item model is written only for blocks that have an item.
                if (block.item() != null) {
                    expand("models/item/" + T + "_" + tpl.get(), names, templates, files, blockTextures);
                }
                reportMissing("block", id, blockTextures, userFolder);
            });
        }
        for (final MaterialFactory.Result result : items) {
            result.content().items().forEach((part, item) -> {
                final ResourceLocation id = item.name();
                lang.put(
                        "item." + id.getNamespace() + "." + id.getPath(),
                        ScriptResourceOptions.find(options, "item", id, "item_module", part.templateId())
                                .label(display(id.getPath()), display(id.getPath())));
                // Items resolve templates the same way blocks do but never switch to a facing
                // variant.
                final Optional<String> tpl = templatePart(part, "models/item/", templates, basedOn);
                if (tpl.isEmpty()) {
                    noTemplate("item", id, part);
                    return;
                }
                final TreeMap<String, String> itemTextures = new TreeMap<>();
                expand("models/item/" + T + "_" + tpl.get(), ownNames(tpl.get(), id.getPath()), templates, files, itemTextures);
                reportMissing("item", id, itemTextures, userFolder);
            });
        }
        // With no keys at all, no lang file is written, rather than an empty one.
        if (!lang.isEmpty()) {
            files.put("assets/" + NS + "/lang/en_us.json", json(lang).getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    /**
     * Writes fluid lang entries and models under the fluid's own namespace, not NS. Options keyed
     * by ("fluid", id) can rename the fluid, and the bucket reuses that name.
     */
    private static void fluidAssets(
            final MMDFluid fluid,
            final Map<String, ScriptResourceOptions> options,
            final Map<String, byte[]> files,
            final Map<String, String> lang) {
        final ResourceLocation id = fluid.name();
        final String ns = id.getNamespace();
        final String path = id.getPath();
        final String name = options.getOrDefault(
                        ScriptResourceOptions.key("fluid", id), ScriptResourceOptions.DEFAULT)
                .label(display(path), display(path));
        lang.put("fluid_type." + ns + "." + path, name);
        if (fluid.block() != null) {
            lang.put("block." + ns + "." + path, name);
            // Every state of the fluid block maps, through the single "" variant, to the vanilla
            // air model, so the block has no model geometry of its own.
            final JsonObject state = new JsonObject();
            final JsonObject variants = new JsonObject();
            final JsonObject model = new JsonObject();
            model.addProperty("model", "minecraft:block/air");
            variants.add("", model);
            state.add("variants", variants);
            files.put("assets/" + ns + "/blockstates/" + path + ".json",
                    json(state).getBytes(StandardCharsets.UTF_8));
        }
        if (fluid.bucket() != null) {
            // The bucket path comes from bucketId(), not from the fluid path, so the lang key and
            // model file follow the bucket's own name.
            final ResourceLocation bucket = fluid.bucketId();
            lang.put("item." + ns + "." + bucket.getPath(), name + " Bucket");
            final JsonObject model = new JsonObject();
            // NeoForge's fluid_container loader renders the bucket filled with the fluid named by
            // id.
            model.addProperty("parent", "neoforge:item/bucket");
            model.addProperty("loader", "neoforge:fluid_container");
            model.addProperty("fluid", id.toString());
            files.put("assets/" + ns + "/models/item/" + bucket.getPath() + ".json",
                    json(model).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * True only when the factory JSON is an object holding a "redstone" object whose "facing"
     * value reads as true; a missing key at any level gives false.
     */
    private static boolean directional(final MaterialPart part) {
        final JsonElement json = part.factoryData().json();
        if (!json.isJsonObject() || !json.getAsJsonObject().has("redstone")) {
            return false;
        }
        final JsonElement redstone = json.getAsJsonObject().get("redstone");
        return redstone.isJsonObject()
                && redstone.getAsJsonObject().has("facing")
                && redstone.getAsJsonObject().get("facing").getAsBoolean();
    }

    /**
     * Only logs a warning; the caller skips that part's models, and its lang entry is already
     * written.
     */
    private static void noTemplate(
            final String kind, final ResourceLocation id, final MaterialPart part) {
        LOGGER.warn(
                "Script {} {} uses {}, which has no MMDLib template; supply its models and textures in scripts/mmdlibdata",
                kind,
                id,
                part.templateId());
    }

    /**
     * Checks output texture names against files in the user folder, not against templates. For
     * example, output models/item/lamp is looked up at
     * userFolder/assets/mmdlib/textures/models/item/lamp.png.
     */
    private static void reportMissing(
            final String kind,
            final ResourceLocation id,
            final Map<String, String> textures,
            final Path userFolder) {
        final List<String> missing = textures.keySet().stream()
                .map(out -> "assets/" + NS + "/textures/" + out + ".png")
                .filter(path -> !Files.isRegularFile(userFolder.resolve(path)))
                .toList();
        if (!missing.isEmpty()) {
            LOGGER.warn("Script {} {} needs these textures in {}: {}", kind, id, userFolder, missing);
        }
    }

    /**
     * Candidate order is the part's templateId, then each ancestor along basedOn, then the factory
     * id, keeping only NS ids; the first with a template file in folder wins. Example: templateId
     * mmdlib:gear based on mmdlib:ingot, where only __material___ingot.json exists, resolves to
     * "ingot".
     */
    private static Optional<String> templatePart(
            final MaterialPart part,
            final String folder,
            final MaterialTemplates templates,
            final Map<ResourceLocation, ResourceLocation> basedOn) {
        final ArrayList<String> candidates = new ArrayList<>();
        // seen.add returns false on a revisit, which ends the loop if basedOn contains a cycle.
        final Set<ResourceLocation> seen = new java.util.HashSet<>();
        // Walk the basedOn chain, stopping at cycles
        for (ResourceLocation module = part.templateId(); module != null && seen.add(module); module = basedOn.get(module)) {
            if (module.getNamespace().equals(NS)) candidates.add(module.getPath());
        }
        if (part.factory().getNamespace().equals(NS)) candidates.add(part.factory().getPath());
        return candidates.stream().filter(c -> templates.read("assets/" + NS + "/" + folder + T + "_" + c + ".json").isPresent()).findFirst();
    }

    /**
     * The full template root name is replaced first, then any other placeholder becomes the
     * material name. For tpl "ingot", output "copper_ingot" and material "copper":
     * "__material___ingot" becomes "copper_ingot", and "item/__material___nugget" becomes
     * "item/copper_nugget".
     */
    private static UnaryOperator<String> materialNames(
            final String tpl, final String output, final String material) {
        return s -> s.replace(T + "_" + tpl, output).replace(T, material);
    }

    /**
     * Order matters. For id "lamp" and tpl "block_facing": "__material___block_facing" becomes
     * "lamp", the shared "__material___block" also becomes "lamp", any other "__material___x"
     * becomes "lamp_x", and a bare placeholder becomes "lamp". If _block were replaced first,
     * block_facing would turn into "lamp_facing".
     */
    private static UnaryOperator<String> ownNames(final String tpl, final String id) {
        return s -> s.replace(T + "_" + tpl, id)
                .replace(T + "_block", id)
                .replace(T + "_", id + "_")
                .replace(T, id);
    }

    /**
     * Works through the model graph from root. Each template is read, its referenced models are
     * queued, its textures are recorded as output-to-template pairs, and the file is written with
     * names applied to both its path and its text.
     */
    private static void expand(
            final String root,
            final UnaryOperator<String> names,
            final MaterialTemplates templates,
            final Map<String, byte[]> files,
            final Map<String, String> textures) {
        // Used first in, first out: references appends with add and pop takes from the head, so
        // models are expanded breadth-first.
        final ArrayDeque<String> json = new ArrayDeque<>(List.of(root));
        final Set<String> seen = new java.util.HashSet<>();
        while (!json.isEmpty()) {
            final String path = json.pop();
            // Skips shared parents and reference cycles, so each template is written only once per
            // call.
            if (!seen.add(path)) continue;
            final String text = new String(
                    templates.read("assets/" + NS + "/" + path + ".json")
                            .orElseThrow(() -> new IllegalStateException("No material template " + path)),
                    StandardCharsets.UTF_8);
            final TreeSet<String> used = new TreeSet<>();
            references(JsonParser.parseString(text), null, json, used);
            used.forEach(texture -> textures.put(names.apply(texture), texture));
            // Placeholders are replaced across the whole JSON text, which also renames the
            // references inside it to match the renamed output files.
            files.put("assets/" + NS + "/" + names.apply(path) + ".json", names.apply(text).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Overload with no loot options; every block falls back to DEFAULT.
     */
    static SortedMap<String, byte[]> data(
            final Collection<MaterialFactory.Result> materials,
            final Collection<MaterialFactory.Result> blocks,
            final Collection<MaterialFactory.Result> items,
            final Map<ResourceLocation, Set<ResourceLocation>> itemTags) {
        return data(materials, blocks, items, itemTags, Map.of());
    }

    /**
     * Builds tags and loot tables. The default tables written in the first passes can be replaced
     * or removed by the options pass at the end.
     */
    static SortedMap<String, byte[]> data(
            final Collection<MaterialFactory.Result> materials,
            final Collection<MaterialFactory.Result> blocks,
            final Collection<MaterialFactory.Result> items,
            final Map<ResourceLocation, Set<ResourceLocation>> itemTags,
            final Map<String, ScriptResourceOptions> options) {
        final TreeMap<String, byte[]> files = new TreeMap<>();
        // Keys are "kind|tag", so item, block and fluid tags share one map; the TreeSet removes
        // duplicates and sorts the ids.
        final TreeMap<String, TreeSet<String>> tags = new TreeMap<>();
        for (final MaterialFactory.Result result : materials) {
            final MMDMaterial material = result.material();
            final String name = name(material);
            final MaterialContentPlan plan = result.content();
            final MaterialProperties properties = material.properties();
            plan.items().forEach((part, item) -> itemTags.getOrDefault(part.templateId(), Set.of())
                    .forEach(tag -> tag(tags, "item", tag.toString(), item.name().toString())));
            final double hardness = properties.hardness();
            // Harvest level from hardness. For example, 9 gives "iron" and 10 or more gives
            // "diamond", while anything below 5 adds no needs_*_tool tag.
            final String level = hardness >= 10 ? "diamond"
                    : hardness >= 8 ? "iron"
                    : hardness >= 5 ? "stone" : null;
            // A double slab drops the material's slab item, so without a slab part its loot table
            // is not generated.
            final boolean hasSlab = plan.blocks().keySet().stream().anyMatch(other -> other.id().equals("slab"));
            // The first part with id "raw" supplies the ore drop.
            final Optional<String> raw = plan.items().entrySet().stream()
                    .filter(e -> e.getKey().id().equals("raw"))
                    .map(e -> e.getValue().name().toString())
                    .findFirst();
            plan.blocks().forEach((part, block) -> {
                final String id = block.name().toString();
                block.tags().forEach(tag -> tag(tags, "block", tag.toString(), id));
                properties.harvestTags()
                        .forEach(tag -> tag(tags, "block", tag.toString(), id));
                // Every material block is tagged as mineable with a pickaxe.
                tag(tags, "block", "minecraft:mineable/pickaxe", id);
                if (level != null) tag(tags, "block", "minecraft:needs_" + level + "_tool", id);
                // Only an NS ore factory with a raw item gets the silk touch and fortune table;
                // any other ore falls through to the ordinary drop.
                final boolean ore = part.factory().equals(ResourceLocation.fromNamespaceAndPath(NS, "ore")) && raw.isPresent();
                (ore
                        ? Optional.of(oreTable(id, raw.get()))
                        : lootTable(part.factory(), id, NS + ":" + name + "_slab", hasSlab))
                        .ifPresent(table -> files.put(
                                "data/" + NS + "/loot_table/blocks/" + block.name().getPath() + ".json",
                                table.getBytes(StandardCharsets.UTF_8)));
            });
            if (plan.fluid() != null) {
                final ResourceLocation fluid = plan.fluid().name();
                // The flowing id is built under NS even if the still fluid's namespace differs.
                tag(tags, "fluid", "c:molten_" + name, fluid.toString());
                tag(tags, "fluid", "c:molten_" + name, NS + ":flowing_" + fluid.getPath());
            }
        }
        for (final MaterialFactory.Result result : blocks) {
            result.content().blocks().forEach((part, block) -> {
                final String id = block.name().toString();
                block.tags().forEach(tag -> tag(tags, "block", tag.toString(), id));
                // Standalone blocks have no slab context, so a double_slab factory yields no
                // default table here.
                lootTable(part.factory(), id, null, false)
                        .ifPresent(table -> files.put(
                                "data/" + block.name().getNamespace() + "/loot_table/blocks/"
                                        + block.name().getPath() + ".json",
                                table.getBytes(StandardCharsets.UTF_8)));
            });
        }
        for (final MaterialFactory.Result result : items) {
            // Standalone item tags are keyed by the item's own id, while material item tags are
            // keyed by the part's templateId.
            result.content().items().values().forEach(item -> itemTags.getOrDefault(item.name(), Set.of())
                    .forEach(tag -> tag(tags, "item", tag.toString(), item.name().toString())));
        }
        // Splits at the first '|', so a tag id is never cut. Example:
        // "block|minecraft:mineable/pickaxe" is written to
        // data/minecraft/tags/block/mineable/pickaxe.json.
        tags.forEach((key, values) -> {
            final String[] parts = key.split("\\|", 2);
            final ResourceLocation id = ResourceLocation.parse(parts[1]);
            final JsonObject body = new JsonObject();
            body.addProperty("replace", false);
            final JsonArray list = new JsonArray();
            values.forEach(list::add);
            body.add("values", list);
            files.put("data/" + id.getNamespace() + "/tags/" + parts[0] + "/"
                    + id.getPath() + ".json", json(body).getBytes(StandardCharsets.UTF_8));
        });
        // Runs after all default tables exist, so each option can override or delete what the
        // earlier passes wrote for the same path.
        Stream.concat(materials.stream(), blocks.stream()).forEach(result -> result.content().blocks().forEach((part, block) -> {
            final ResourceLocation id = block.name();
            final ScriptResourceOptions option = ScriptResourceOptions.find(
                    options, "block", id, "block_module", part.templateId());
            final String path = "data/" + id.getNamespace() + "/loot_table/blocks/"
                    + id.getPath() + ".json";
            switch (option.loot()) {
                // In default mode, a block without an item loses its default table, except double
                // slabs, whose drop is the slab item.
                case "default" -> {
                    if (block.item() == null
                            && !part.factory().equals(ResourceLocation.parse(NS + ":double_slab"))) {
                        files.remove(path);
                    }
                }
                // An empty pools list makes the block drop nothing.
                case "none" -> files.put(
                        path, "{\"type\":\"minecraft:block\",\"pools\":[]}"
                                .getBytes(StandardCharsets.UTF_8));
                // self needs an item, because the table drops the block id itself.
                case "self" -> {
                    if (block.item() == null) {
                        throw new IllegalArgumentException(
                                "dropsSelf requires an item: " + id);
                    }
                    // Reuses the plain NS block table: one copy of the block, subject to surviving
                    // an explosion.
                    files.put(
                            path, lootTable(ResourceLocation.parse(NS + ":block"), id.toString(),
                                            null, false)
                                    .orElseThrow()
                                    .getBytes(StandardCharsets.UTF_8));
                }
                case "table" -> {
                    // Example: for id mymod:lamp, withPrefix gives "mymod:blocks/lamp", so a table
                    // option naming that path is rejected.
                    if (option.table().equals(id.withPrefix("blocks/").toString())) {
                        throw new IllegalArgumentException(
                                "Loot table cannot reference itself: " + id);
                    }
                    // A single pool that delegates to the named loot table.
                    final JsonObject table = new JsonObject();
                    table.addProperty("type", "minecraft:block");
                    final JsonObject pool = new JsonObject();
                    pool.addProperty("rolls", 1);
                    final JsonObject entry = new JsonObject();
                    entry.addProperty("type", "minecraft:loot_table");
                    entry.addProperty("value", option.table());
                    final JsonArray entries = new JsonArray();
                    entries.add(entry);
                    pool.add("entries", entries);
                    final JsonArray pools = new JsonArray();
                    pools.add(pool);
                    table.add("pools", pools);
                    files.put(path, json(table).getBytes(StandardCharsets.UTF_8));
                }
                // Any other loot mode string fails fast.
                default -> throw new IllegalArgumentException("Unknown loot mode: " + option.loot());
            }
        }));
        return files;
    }

    /**
     * Throws NoSuchElementException when the material has no name.
     */
    static String name(final MMDMaterial material) {
        return material.name().orElseThrow().getPath();
    }

    /**
     * Splits on '_' and '/' and capitalises each word. "raw_copper/ore" gives "Raw Copper Ore";
     * empty pieces are dropped, so "a__b" gives "A B".
     */
    static String display(final String name) {
        final ArrayList<String> words = new ArrayList<>();
        for (final String word : name.split("[_/]")) {
            if (!word.isEmpty()) {
                words.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
            }
        }
        return String.join(" ", words);
    }

    /**
     * Special part ids get custom word order. Any other id appends its displayed form after the
     * colon, if there is one: "ingot" with "Copper" gives "Copper Ingot".
     */
    static String label(final String part, final String display) {
        return switch (part) {
            case "raw" -> "Raw " + display;
            case "raw_block" -> "Block of Raw " + display;
            case "block" -> "Block of " + display;
            case "smallpowder" -> display + " Small Dust";
            case "smallblend" -> display + " Small Blend";
            case "powder_dirty" -> "Dirty " + display + " Dust";
            case "netherore" -> "Nether " + display + " Ore";
            case "endore" -> "End " + display + " Ore";
            case "weighted_pressure_plate" -> "Weighted " + display + " Pressure Plate";
            // indexOf returns -1 when there is no colon, so substring(0) keeps the whole id.
            default -> display + " " + display(part.substring(part.indexOf(':') + 1));
        };
    }

    /**
     * Empty only for a double slab without a slab. A factory outside NS maps to "" and gets the
     * plain self drop.
     */
    private static Optional<String> lootTable(
            final ResourceLocation factory,
            final String id,
            final String slab,
            final boolean hasSlab) {
        final String part = factory.getNamespace().equals(NS) ? factory.getPath() : "";
        final JsonObject entry = new JsonObject();
        entry.addProperty("type", "minecraft:item");
        final JsonArray functions = new JsonArray();
        switch (part) {
            case "double_slab" -> {
                if (!hasSlab) return Optional.empty();
                // A double slab drops two of the slab item, whose id is passed in as slab.
                functions.add(setCount(null));
            }
            case "slab" -> {
                // A slab drops two only when its type state is "double", and otherwise one.
                final JsonObject condition = new JsonObject();
                condition.addProperty("condition", "minecraft:block_state_property");
                condition.addProperty("block", id);
                final JsonObject state = new JsonObject();
                state.addProperty("type", "double");
                condition.add("properties", state);
                functions.add(setCount(condition));
            }
            case "anvil" -> {
                // Copies the anvil's damage state onto the dropped item.
                final JsonObject copy = new JsonObject();
                copy.addProperty("function", "minecraft:copy_state");
                copy.addProperty("block", id);
                final JsonArray properties = new JsonArray();
                properties.add("damage");
                copy.add("properties", properties);
                functions.add(copy);
            }
            default -> {
            }
        }
        entry.addProperty("name", part.equals("double_slab") ? slab : id);
        if (!functions.isEmpty()) entry.add("functions", functions);
        final JsonArray conditions = new JsonArray();
        final JsonObject survives = new JsonObject();
        survives.addProperty("condition", "minecraft:survives_explosion");
        conditions.add(survives);
        // Door drops come only from the lower half, so breaking a door yields one item, not two.
        if (part.equals("door")) {
            final JsonObject lower = new JsonObject();
            lower.addProperty("condition", "minecraft:block_state_property");
            lower.addProperty("block", id);
            final JsonObject half = new JsonObject();
            half.addProperty("half", "lower");
            lower.add("properties", half);
            conditions.add(lower);
        }
        final JsonObject pool = new JsonObject();
        pool.addProperty("rolls", 1);
        final JsonArray entries = new JsonArray();
        entries.add(entry);
        pool.add("entries", entries);
        pool.add("conditions", conditions);
        final JsonObject table = new JsonObject();
        table.addProperty("type", "minecraft:block");
        final JsonArray pools = new JsonArray();
        pools.add(pool);
        table.add("pools", pools);
        return Optional.of(json(table));
    }

    /**
     * The alternatives entry uses its first matching child: silk touch drops the ore block itself,
     * otherwise the raw item is dropped with the fortune bonus and explosion decay.
     */
    static String oreTable(final String ore, final String raw) {
        final JsonArray children = new JsonArray();
        children.add(silkTouchEntry(ore));
        children.add(fortuneEntry(raw));
        final JsonObject alternatives = new JsonObject();
        alternatives.addProperty("type", "minecraft:alternatives");
        alternatives.add("children", children);
        final JsonArray entries = new JsonArray();
        entries.add(alternatives);
        final JsonObject pool = new JsonObject();
        pool.addProperty("rolls", 1);
        pool.add("entries", entries);
        final JsonArray pools = new JsonArray();
        pools.add(pool);
        final JsonObject table = new JsonObject();
        table.addProperty("type", "minecraft:block");
        table.add("pools", pools);
        return json(table);
    }

    private static JsonObject silkTouchEntry(final String item) {
        final JsonObject entry = new JsonObject();
        entry.addProperty("type", "minecraft:item");
        entry.addProperty("name", item);
        entry.add("conditions", JsonParser.parseString("""
                [{"condition": "minecraft:match_tool", "predicate": {"predicates": {"minecraft:enchantments": [{"enchantments": "minecraft:silk_touch", "levels": {"min": 1}}]}}}]"""));
        return entry;
    }

    private static JsonObject fortuneEntry(final String item) {
        final JsonObject entry = new JsonObject();
        entry.addProperty("type", "minecraft:item");
        entry.addProperty("name", item);
        entry.add("functions", JsonParser.parseString("""
                [{"function": "minecraft:apply_bonus", "enchantment": "minecraft:fortune", "formula": "minecraft:ore_drops"}, {"function": "minecraft:explosion_decay"}]"""));
        return entry;
    }

    /**
     * Sets the count to 2, only under the condition when one is given.
     */
    private static JsonObject setCount(final JsonObject condition) {
        final JsonObject function = new JsonObject();
        function.addProperty("function", "minecraft:set_count");
        function.addProperty("count", 2);
        if (condition != null) {
            final JsonArray conditions = new JsonArray();
            conditions.add(condition);
            function.add("conditions", conditions);
        }
        return function;
    }

    private static void tag(
            final Map<String, TreeSet<String>> tags, final String kind,
            final String tag, final String id) {
        // Creates the sorted set the first time a kind and tag pair appears.
        tags.computeIfAbsent(kind + '|' + tag, key -> new TreeSet<>()).add(id);
    }

    // Collects placeholder model references into models and texture references into textures
    private static void references(
            final JsonElement element,
            final String key,
            final Deque<String> models,
            final Set<String> textures) {
        // Object entries pass their own key down. Array elements inherit the enclosing key, so
        // strings inside a list under "parent" still count as models.
        if (element.isJsonObject()) {
            element.getAsJsonObject().entrySet().forEach(
                    e -> references(e.getValue(), e.getKey(), models, textures));
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(child -> references(child, key, models, textures));
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            final String value = element.getAsString();
            // Only NS ids that contain the placeholder are followed; fixed ids such as vanilla
            // textures are left as they are.
            if (!value.startsWith(NS + ":") || !value.contains(T)) return;
            final String path = value.substring(NS.length() + 1);
            // Strings under "model" or "parent" are queued as models, strings under "fluid" are
            // ignored, and every other key counts as a texture. Example:
            // "mmdlib:item/__material___ingot" under layer0 records the texture
            // "item/__material___ingot".
            if ("model".equals(key) || "parent".equals(key)) models.add("models/" + path);
            else if (!"fluid".equals(key)) textures.add(path);
        }
    }

    /**
     * The output image has the template's size and keeps its alpha.
     */
    static byte[] colorize(
            final byte[] tint, final Optional<byte[]> untinted, final int argb) {
        try {
            final BufferedImage base = ImageIO.read(new ByteArrayInputStream(tint));
            final BufferedImage over = untinted.isPresent()
                    ? ImageIO.read(new ByteArrayInputStream(untinted.get())) : null;
            final int r = argb >> 16 & 0xff;
            final int g = argb >> 8 & 0xff;
            final int b = argb & 0xff;
            final BufferedImage out = new BufferedImage(
                    base.getWidth(), base.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < base.getHeight(); y++) {
                for (int x = 0; x < base.getWidth(); x++) {
                    final int p = base.getRGB(x, y);
                    // Only the red channel is read as the gray level. Example: gray 200 with red
                    // 184 gives 200*184/255 = 144 after integer division.
                    final int gray = p >> 16 & 0xff;
                    int pixel = p & 0xff000000
                            | gray * r / 255 << 16
                            | gray * g / 255 << 8
                            | gray * b / 255;
                    // The untinted overlay is composited over the tinted pixel, so its opaque
                    // pixels keep their own color.
                    if (over != null) pixel = over(over.getRGB(x, y), pixel);
                    out.setRGB(x, y, pixel);
                }
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "png", bytes);
            return bytes.toByteArray();
        } catch (final IOException ex) {
            // The checked IOException is rethrown unchecked so it can pass through the forEach
            // lambdas that call this.
            throw new java.io.UncheckedIOException("Cannot color a material template", ex);
        }
    }

    // Alpha-composites top over bottom
    private static int over(final int top, final int bottom) {
        // Fully opaque and fully transparent tops skip the arithmetic.
        final int ta = top >>> 24;
        if (ta == 0xff) return top;
        if (ta == 0) return bottom;
        final int ba = bottom >>> 24;
        // Straight-alpha blend. Top alpha 128 over bottom alpha 255 gives 128 + 255*127/255 = 255.
        final int a = ta + ba * (255 - ta) / 255;
        final int[] result = new int[3];
        for (int shift = 16, i = 0; shift >= 0; shift -= 8, i++) {
            final int tc = top >> shift & 0xff;
            final int bc = bottom >> shift & 0xff;
            // The a == 0 guard avoids division by zero when both alphas end up as zero.
            result[i] = a == 0 ? 0 : (tc * ta + bc * ba * (255 - ta) / 255) / a;
        }
        return a << 24 | result[0] << 16 | result[1] << 8 | result[2];
    }

    /**
     * Writes a flat object of string properties in the map's order; a TreeMap gives sorted lang
     * keys.
     */
    private static String json(final Map<String, String> values) {
        final JsonObject object = new JsonObject();
        values.forEach(object::addProperty);
        return json(object);
    }

    private static String json(final JsonElement element) {
        // HTML escaping is off, so characters such as apostrophes and angle brackets stay literal.
        // A trailing newline ends each file.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(element) + '\n';
    }
}
