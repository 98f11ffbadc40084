// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: the data packs' loot tables as loaded by the
// reload, rolled for a broken block. Pools of item entries with set_count; conditions other than match_tool and block_state_property pass.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

public final class LootTable {
    private static final Map<ResourceLocation, LootTable> LOADED = new HashMap<>();
    public static final LootTable EMPTY = new LootTable(new JsonObject());

    private final JsonObject json;

    private LootTable(JsonObject json) {
        this.json = json;
    }

    /** Replaces the loaded tables (the server's data reload). */
    public static void load(Map<ResourceLocation, JsonObject> tables) {
        LOADED.clear();
        tables.forEach((id, json) -> LOADED.put(id, new LootTable(json)));
    }

    public static LootTable get(ResourceLocation id) {
        return LOADED.getOrDefault(id, EMPTY);
    }

    /** The stacks the table gives when a block is broken with {@code tool}. */
    public List<ItemStack> getRandomItems(ItemStack tool) { return getRandomItems(tool, null); }

    /** The stacks the table gives when {@code state} is broken with {@code tool}. */
    public List<ItemStack> getRandomItems(ItemStack tool, @Nullable BlockState state) {
        var drops = new ArrayList<ItemStack>();
        if (!json.has("pools")) return drops;
        for (JsonElement pool : json.getAsJsonArray("pools")) {
            if (!passes(pool.getAsJsonObject(), tool, state)) continue;
            int rolls = pool.getAsJsonObject().has("rolls") ? pool.getAsJsonObject().get("rolls").getAsInt() : 1;
            for (int i = 0; i < rolls; i++) {
                for (JsonElement element : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject entry = element.getAsJsonObject();
                    if (!"minecraft:item".equals(entry.get("type").getAsString()) || !passes(entry, tool, state)) continue;
                    var stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())));
                    if (entry.has("functions")) for (JsonElement function : entry.getAsJsonArray("functions")) {
                        JsonObject f = function.getAsJsonObject();
                        if ("minecraft:set_count".equals(f.get("function").getAsString()) && passes(f, tool, state)) stack.setCount(f.get("count").getAsInt());
                    }
                    drops.add(stack);
                    break;
                }
            }
        }
        return drops;
    }

    // match_tool with an item list and block_state_property (given the state) are checked; every other condition holds for a player's break.
    private static boolean passes(JsonObject holder, ItemStack tool, @Nullable BlockState state) {
        if (!holder.has("conditions")) return true;
        for (JsonElement element : holder.getAsJsonArray("conditions")) {
            JsonObject condition = element.getAsJsonObject();
            if (state != null && "minecraft:block_state_property".equals(condition.get("condition").getAsString())) {
                if (condition.has("block") && !condition.get("block").getAsString().equals(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())))) return false;
                for (var wanted : condition.getAsJsonObject("properties").entrySet()) {
                    var property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
                    if (property == null || !wanted.getValue().getAsString().equals(name(state, property))) return false;
                }
            }
            if (!"minecraft:match_tool".equals(condition.get("condition").getAsString())) continue;
            JsonObject predicate = condition.getAsJsonObject("predicate");
            if (predicate != null && predicate.has("items")
                    && !predicate.get("items").toString().contains(String.valueOf(BuiltInRegistries.ITEM.getKey(tool.getItem())))) return false;
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(BlockState state, Property property) { return property.getName(state.getValue(property)); }
}
