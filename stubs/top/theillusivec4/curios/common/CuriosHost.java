// Stand-in for Curios' own mod side (its slot and entity data loaders and the player's curio inventory capability): the
// slot types of data/<ns>/curios/slots/<id>.json ({"size", "order", "icon", "add_cosmetic"}) are registered, and a player
// gets the slots that data/<ns>/curios/entities/*.json give to minecraft:player, each an empty stacks handler.
package top.theillusivec4.curios.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class CuriosHost {
    private CuriosHost() {
    }

    public record SlotType(String getIdentifier, int getOrder, ResourceLocation getIcon, int size, boolean cosmetic) implements ISlotType {
    }

    /** One slot type worn by one player: its stacks, cosmetic stacks, and per-slot render toggles. */
    public record Stacks(IItemHandlerModifiable getStacks, IItemHandlerModifiable getCosmeticStacks, boolean hasCosmetic,
                         boolean isVisible, List<Boolean> getRenders) implements ICurioStacksHandler {
    }

    public record Inventory(Map<String, ICurioStacksHandler> getCurios) implements ICuriosItemHandler {
        @Override
        public boolean isSlotActive(String identifier, int index) {
            var stacks = getCurios.get(identifier);
            return stacks != null && index >= 0 && index < stacks.getStacks().getSlots();
        }
    }

    /** Loads the slot types and entity slots from the data packs, and gives the player its curio inventory. */
    public static Inventory start(ResourceManager data, Player player) {
        var types = new TreeMap<String, SlotType>();
        read(data, "curios/slots").forEach((id, json) -> {
            String name = id.getPath().substring(id.getPath().lastIndexOf('/') + 1, id.getPath().length() - ".json".length());
            // Only order, icon, size and add_cosmetic are read here, and a second file with the
            // same slot name from another namespace simply overwrites the first. Curios also reads
            // keys such as replace, drop_rule and render_toggle, and merges same-named slot files.
            var type = new SlotType(name, json.has("order") ? json.get("order").getAsInt() : 1000,
                    ResourceLocation.parse(json.has("icon") ? json.get("icon").getAsString() : "curios:slot/empty_curio_slot"),
                    json.has("size") ? json.get("size").getAsInt() : 1, json.has("add_cosmetic") && json.get("add_cosmetic").getAsBoolean());
            types.put(name, type);
            CuriosApi.registerSlot(type);
        });
        var curios = new LinkedHashMap<String, ICurioStacksHandler>();
        // Entity files are matched only against the player. The replace flag that Curios honours
        // in these files is ignored here.
        read(data, "curios/entities").forEach((id, json) -> {
            boolean players = false;
            for (var entity : json.getAsJsonArray("entities")) players |= ResourceLocation.parse(entity.getAsString()).equals(ResourceLocation.parse("player"));
            if (!players) return;
            for (var slot : json.getAsJsonArray("slots")) {
                var type = types.get(slot.getAsString());
                if (type == null) throw new IllegalArgumentException(id + ": unknown curio slot type " + slot.getAsString());
                curios.computeIfAbsent(type.getIdentifier(), ignored -> new Stacks(new ItemStackHandler(type.size()),
                        new ItemStackHandler(type.cosmetic() ? type.size() : 0), type.cosmetic(), true,
                        new ArrayList<>(Collections.nCopies(type.size(), true))));
            }
        });
        var inventory = new Inventory(Collections.unmodifiableMap(curios));
        CuriosApi.setCuriosInventory(player, inventory);
        return inventory;
    }

    private static Map<ResourceLocation, JsonObject> read(ResourceManager data, String path) {
        var found = new TreeMap<ResourceLocation, JsonObject>();
        data.listResources(path, file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                found.put(file, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        });
        return found;
    }
}
