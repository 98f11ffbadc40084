/*
 * Builds an in-memory server data pack of tag files from every loaded material and standalone
 * definition, and offers it as a built-in pack fixed at the bottom of the order. Each block
 * definition adds its name to every tag it lists under tags/block, and also under tags/item when
 * it has an item. The JSON files are built when the pack is opened, kept in the files map, and
 * served from there by the resource lookups and the listing. Because every file sets replace to
 * false, the entries merge into other packs' tags of the same name.
 */
package zone.moddev.mc.lib.common.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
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

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.common.factories.MaterialFactory;

/**
 * Built-in data pack with the block tags that loaded blocks declare (their template tags plus, with
 * material defaults, the material's harvest_tags); a block's item gets the item tags of the same names.
 */
public final class MaterialTagPack extends AbstractPackResources {
    /**
     * Keyed by the path inside the namespace, e.g. minecraft:tags/block/logs.json, with UTF-8 JSON
     * bytes as values; filled once in the constructor and only read afterwards.
     */
    private final Map<ResourceLocation, byte[]> files;

    private MaterialTagPack(PackLocationInfo info) {
        super(info);
        // Reads MMDLib's result maps at the moment the pack is opened, so the tags reflect
        // whatever had been loaded by then; each openPrimary or openFull call builds a fresh copy.
        files = build(Stream.of(MMDLib.loadedMaterials(), MMDLib.standaloneBlocks(), MMDLib.standaloneItems(),
                MMDLib.standaloneFluids()).flatMap(map -> map.values().stream()).toList());
    }

    public static void register(AddPackFindersEvent event) {
        // Only the server data side gets the pack, since the tags are data-pack content.
        if (event.getPackType() != PackType.SERVER_DATA) return;
        event.addRepositorySource(consumer -> {
            var info = new PackLocationInfo("mmdlib_material_tags", Component.literal("MMDLib material tags"),
                    PackSource.BUILT_IN, Optional.empty());
            Pack.ResourcesSupplier resources = new Pack.ResourcesSupplier() {
                @Override
                public PackResources openPrimary(PackLocationInfo location) {
                    return new MaterialTagPack(location);
                }

                @Override
                public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
                    return new MaterialTagPack(location);
                }
            };
            // readMetaAndCreate reads the pack.mcmeta that getRootResource produces; the config
            // marks the pack required and fixed at the bottom position.
            Pack pack = Pack.readMetaAndCreate(info, resources, PackType.SERVER_DATA,
                    new PackSelectionConfig(true, Pack.Position.BOTTOM, true));
            // A null pack means the metadata could not be read; throwing here stops loading
            // instead of silently running without the tags.
            if (pack == null) throw new IllegalStateException("Could not create the material tag pack");
            consumer.accept(pack);
        });
    }

    /** The tag files ({@code <ns>:tags/block/<path>.json}, {@code tags/item/...}) for the given definitions. */
    public static Map<ResourceLocation, byte[]> build(Collection<MaterialFactory.Result> results) {
        // TreeMap and TreeSet keep files and entries sorted, so the output does not depend on
        // definition order, and a block listed twice in one tag collapses into one entry.
        var tags = new TreeMap<ResourceLocation, Set<String>>();
        for (var result : results) {
            for (var block : result.content().blockDefinitions().values()) {
                for (var tag : block.tags()) {
                    add(tags, tag, "tags/block/", block.name());
                    // The item entry reuses the block's name: a block with tag minecraft:logs and
                    // an item yields its ID in both tags/block/logs.json and tags/item/logs.json.
                    if (block.item() != null) add(tags, tag, "tags/item/", block.name());
                }
            }
        }
        var files = new TreeMap<ResourceLocation, byte[]>();
        tags.forEach((file, values) -> {
            var json = new JsonObject();
            json.addProperty("replace", false);
            var list = new JsonArray();
            values.forEach(list::add);
            json.add("values", list);
            files.put(file, json.toString().getBytes(StandardCharsets.UTF_8));
        });
        return files;
    }

    private static void add(Map<ResourceLocation, Set<String>> tags, ResourceLocation tag, String folder,
                            ResourceLocation entry) {
        // Example: tag minecraft:logs with folder tags/block/ becomes the file
        // minecraft:tags/block/logs.json.
        var file = ResourceLocation.fromNamespaceAndPath(tag.getNamespace(), folder + tag.getPath() + ".json");
        tags.computeIfAbsent(file, key -> new TreeSet<>()).add(entry.toString());
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        // pack.mcmeta is the only root resource; its pack_format comes from the running game, so
        // the pack matches the current data pack version.
        if (!String.join("/", elements).equals("pack.mcmeta")) return null;
        var metadata = ("{\"pack\":{\"pack_format\":"
                + SharedConstants.getCurrentVersion().getPackVersion(PackType.SERVER_DATA)
                + ",\"description\":\"MMDLib material tags\"}}").getBytes(StandardCharsets.UTF_8);
        return () -> new ByteArrayInputStream(metadata);
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        // Client resource lookups and unknown paths both give null, which the pack API reads as
        // absent.
        var data = type == PackType.SERVER_DATA ? files.get(id) : null;
        return data == null ? null : () -> new ByteArrayInputStream(data);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
        if (type != PackType.SERVER_DATA) return;
        files.forEach((id, data) -> {
            // Appending the slash matches whole folders only: listing tags/block finds
            // tags/block/logs.json but not a file under tags/blocks.
            if (id.getNamespace().equals(namespace) && id.getPath().startsWith(path + "/")) {
                output.accept(id, () -> new ByteArrayInputStream(data));
            }
        });
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        var namespaces = new HashSet<String>();
        if (type == PackType.SERVER_DATA) files.keySet().forEach(id -> namespaces.add(id.getNamespace()));
        return namespaces;
    }

    /**
     * Nothing to release: every file lives in memory.
     */
    @Override
    public void close() {
    }
}
