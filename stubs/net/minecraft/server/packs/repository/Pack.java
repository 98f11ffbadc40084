// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: only the members MMDLib calls, written from its callers.
package net.minecraft.server.packs.repository;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack known to the repository: where it is, its pack.mcmeta data, and how it is selected. */
public class Pack {
    private static final Logger LOGGER = LoggerFactory.getLogger(Pack.class);
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /** Reads pack.mcmeta through the primary resources; null when it is missing or unreadable. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selectionConfig) {
        // The type argument is ignored here, unlike Minecraft, which uses it to judge whether the
        // pack format is compatible.
        Metadata metadata = readPackMetadata(location, resources);
        return metadata == null ? null : new Pack(location, resources, metadata, selectionConfig);
    }

    private static Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<InputStream> file = pack.getRootResource("pack.mcmeta");
            if (file == null) return null;
            try (InputStream in = file.get()) {
                JsonObject section = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("pack");
                // The description must be a plain JSON string here, unlike Minecraft, which
                // accepts any text component.
                return new Metadata(Component.literal(section.get("description").getAsString()), section.get("pack_format").getAsInt());
            }
        } catch (Exception error) {
            LOGGER.warn("Failed to read pack {} metadata", location.id(), error);
            return null;
        }
    }

    public String getId() { return location.id(); }
    public PackLocationInfo location() { return location; }
    public Metadata metadata() { return metadata; }
    public PackSelectionConfig selectionConfig() { return selectionConfig; }
    public PackResources open() { return resources.openFull(location, metadata); }

    public enum Position { TOP, BOTTOM }

    public record Metadata(Component description, int packFormat) {
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }
}
