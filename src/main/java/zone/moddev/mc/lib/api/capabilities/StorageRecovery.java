package zone.moddev.mc.lib.api.capabilities;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Mismatch recovery shared by storages: entries a storage no longer knows are wrapped as
 * {@code resources} of the given type under the key that type reads, and handed on instead of
 * being dropped.
 */
public final class StorageRecovery {

    private StorageRecovery() {}

    public static void handoff(
        ListTag foreign, String type, String dataKey, Consumer<CompoundTag> resources
    ) {
        // An empty list never calls the consumer.
        if (foreign.isEmpty()) {
            return;
        }
        ListTag recovered = new ListTag();
        for (Tag entry : foreign) {
            CompoundTag data = new CompoundTag();
            // Copied, because foreign is cleared below. Example: entry E becomes {type: type,
            // data: {dataKey: E}}.
            data.put(dataKey, entry.copy());
            CompoundTag resource = new CompoundTag();
            resource.putString("type", type);
            resource.put("data", data);
            recovered.add(resource);
        }
        CompoundTag extra = new CompoundTag();
        extra.put("resources", recovered);
        resources.accept(extra);
        // Cleared so the same entries can't be handed on twice.
        foreign.clear();
    }
}
