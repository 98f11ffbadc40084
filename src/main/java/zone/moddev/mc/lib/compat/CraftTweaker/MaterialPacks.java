/*
 * Hooks into pack discovery so that script-defined materials reach the game as resource packs,
 * with two packs added for each pack type that is discovered. One pack is generated in memory from
 * the script definitions and is keyed by strings of the form "type-directory/namespace/path".
 * GeneratedPack answers every lookup, listing and namespace query from that sorted map. The other
 * pack is FolderPack, which exposes the scripts' mmdlibdata folder when that folder exists. Both
 * packs build a pack.mcmeta from the running game's pack format, but FolderPack does so only when
 * the folder has no such file of its own. register must be given the mod bus before packs are
 * discovered.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.google.common.base.Suppliers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import zone.moddev.mc.lib.common.factories.MaterialFactory;

final class MaterialPacks {
    private MaterialPacks() {
    }

    static void register(IEventBus modBus) {
        modBus.addListener(MaterialPacks::addPacks);
    }

    /**
     * Resolved again on every call, so it always follows the directory CraftTweaker currently
     * reports for scripts.
     */
    static Path dataDirectory() {
        return CraftTweakerAPI.getScriptsDirectory().resolve("mmdlibdata");
    }

    private static void addPacks(AddPackFindersEvent event) {
        PackType type = event.getPackType();
        Path folder = dataDirectory();
        // The pack is marked required and placed at the top, so its files win over packs below it,
        // and it is not fixed in that position.
        PackSelectionConfig selection = new PackSelectionConfig(true, Pack.Position.TOP, false);
        // Memoized per event call, so each pack type builds its own map once, on the first
        // resource query rather than at discovery time. All later queries on that pack reuse the
        // same map.
        Supplier<SortedMap<String, byte[]>> contents = Suppliers.memoize(() -> {
            List<MaterialFactory.Result> materials = ScriptDefinitions.materialResults();
            List<MaterialFactory.Result> blocks = ScriptDefinitions.blockResults();
            List<MaterialFactory.Result> items = ScriptDefinitions.itemResults();
            // Client packs get assets, which need templates and the folder path. Any other pack
            // type gets data files, which need item tags instead.
            return type == PackType.CLIENT_RESOURCES
                    ? ScriptMaterialResources.assets(materials, blocks, items, ScriptDefinitions.fluidResults(),
                    ScriptDefinitions.basedOn(), templates(folder), folder, ScriptDefinitions.resourceOptions())
                    : ScriptMaterialResources.data(materials, blocks, items, ScriptDefinitions.itemTags(),
                    ScriptDefinitions.resourceOptions());
        });
        PackLocationInfo generated = new PackLocationInfo("mmdlib/script_materials",
                Component.literal("MMDLib script materials"), PackSource.BUILT_IN, Optional.empty());
        // The same selection config is used for both packs, and the generated pack is added before
        // the folder pack.
        event.addRepositorySource(add -> add.accept(Pack.readMetaAndCreate(generated,
                supplier(info -> new GeneratedPack(info, type, contents)), type, selection)));
        // Whether the directory exists is checked once per event, so a folder created later is
        // only picked up at the next discovery.
        if (Files.isDirectory(folder)) {
            PackLocationInfo user = new PackLocationInfo("mmdlib/mmdlibdata", Component.literal("scripts/mmdlibdata"),
                    PackSource.BUILT_IN, Optional.empty());
            event.addRepositorySource(add -> add.accept(Pack.readMetaAndCreate(user,
                    supplier(info -> new FolderPack(info, folder, type)), type, selection)));
        }
    }

    /**
     * The scripts' templates subfolder comes before the mod's bundled mmdlib_templates, so a user
     * file with the same relative path overrides the bundled one.
     */
    private static MaterialTemplates templates(Path folder) {
        Path jar = ModList.get().getModFileById("mmdlib").getFile().findResource("mmdlib_templates");
        return new MaterialTemplates(List.of(folder.resolve("templates"), jar));
    }

    /**
     * Both open paths call the same function, so overlay metadata passed to openFull is ignored
     * and each call returns a new pack instance.
     */
    private static Pack.ResourcesSupplier supplier(Function<PackLocationInfo, PackResources> open) {
        return new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo info) {
                return open.apply(info);
            }

            @Override
            public PackResources openFull(PackLocationInfo info, Pack.Metadata metadata) {
                return open.apply(info);
            }
        };
    }

    /**
     * The JSON bytes are built once, and each call of the returned supplier opens a fresh stream
     * over them.
     */
    private static IoSupplier<InputStream> metadata(PackType type, String description) {
        String json = "{\"pack\":{\"description\":\"" + description + "\",\"pack_format\":"
                + SharedConstants.getCurrentVersion().getPackVersion(type) + "}}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        return () -> new ByteArrayInputStream(bytes);
    }

    private static final class GeneratedPack extends AbstractPackResources {
        private final PackType type;
        private final Supplier<SortedMap<String, byte[]>> contents;

        GeneratedPack(PackLocationInfo info, PackType type, Supplier<SortedMap<String, byte[]>> contents) {
            super(info);
            this.type = type;
            this.contents = contents;
        }

        @Override
        public IoSupplier<InputStream> getRootResource(String... path) {
            // Only pack.mcmeta exists at the pack root, and any other root path yields null.
            return String.join("/", path).equals("pack.mcmeta")
                    ? metadata(type, "Generated resources for MMDLib script materials") : null;
        }

        @Override
        public IoSupplier<InputStream> getResource(PackType requested, ResourceLocation id) {
            // A pack answers only for the type it was created for, so a query for the other side
            // finds nothing.
            if (requested != type) {
                return null;
            }
            // For example, with "assets" as the directory, the id mmdlib:models/block/ore.json is
            // looked up under the key "assets/mmdlib/models/block/ore.json".
            byte[] bytes = contents.get().get(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
            return bytes == null ? null : () -> new ByteArrayInputStream(bytes);
        }

        @Override
        public void listResources(PackType requested, String namespace, String path, ResourceOutput output) {
            if (requested != type) {
                return;
            }
            String root = type.getDirectory() + "/" + namespace + "/";
            String prefix = root + path + "/";
            // In a sorted map, all keys that start with the prefix come right after it, so the
            // loop can stop at the first key that does not match. For example, the prefix
            // "assets/mmdlib/models/" reports the key "assets/mmdlib/models/block/ore.json" as
            // mmdlib:models/block/ore.json.
            for (Map.Entry<String, byte[]> entry : contents.get().tailMap(prefix).entrySet()) {
                if (!entry.getKey().startsWith(prefix)) {
                    break;
                }
                byte[] bytes = entry.getValue();
                output.accept(ResourceLocation.fromNamespaceAndPath(namespace, entry.getKey().substring(root.length())),
                        (IoSupplier<InputStream>) () -> new ByteArrayInputStream(bytes));
            }
        }

        @Override
        public Set<String> getNamespaces(PackType requested) {
            if (requested != type) {
                return Set.of();
            }
            String root = type.getDirectory() + "/";
            // The namespace is the segment between the type directory and the next slash, so
            // "data/mmdlib/tags/x.json" yields "mmdlib". Duplicates collapse into the set.
            return contents.get().keySet().stream().filter(key -> key.startsWith(root))
                    .map(key -> key.substring(root.length(), key.indexOf('/', root.length())))
                    .collect(Collectors.toUnmodifiableSet());
        }

        /**
         * Nothing is held open, because the contents live in memory and each stream is created
         * fresh.
         */
        @Override
        public void close() {
        }
    }

    private static final class FolderPack extends PathPackResources {
        private final Path root;
        private final PackType type;

        FolderPack(PackLocationInfo info, Path root, PackType type) {
            super(info, root);
            this.root = root;
            this.type = type;
        }

        @Override
        public IoSupplier<InputStream> getRootResource(String... path) {
            // The generated metadata is used only when the folder lacks a regular pack.mcmeta.
            // Otherwise PathPackResources reads the user's own file.
            if (String.join("/", path).equals("pack.mcmeta") && !Files.isRegularFile(root.resolve("pack.mcmeta"))) {
                return metadata(type, "Script material overrides from scripts/mmdlibdata");
            }
            return super.getRootResource(path);
        }
    }
}
