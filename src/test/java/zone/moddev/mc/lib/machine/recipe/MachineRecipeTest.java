package zone.moddev.mc.lib.machine.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;

class MachineRecipeTest {
    private static MachineRecipe decode(String json) {
        return MachineRecipe.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @Test
    void decodesRecipeJson() {
        var redstone = new net.minecraft.world.item.ItemStack(Items.REDSTONE);
        var recipe = decode("{\"inputs\": {\"input\": [{\"items\": {\"item\": \"minecraft:redstone\"}, \"count\": 2}, {\"energy\": 20}]},"
                + " \"outputs\": {\"output\": [{\"item\": {\"id\": \"minecraft:arrow\", \"count\": 3}}]}, \"time\": 40}");
        assertEquals(40, recipe.time());
        var items = (MachineIngredient.ItemPart) recipe.inputs().get("input").getFirst();
        assertEquals(2, items.count());
        assertTrue(items.items().test(redstone));
        assertEquals(20L, ((MachineIngredient.EnergyPart) recipe.inputs().get("input").get(1)).amount());
        assertEquals(3, ((MachineProduct.ItemProduct) recipe.outputs().get("output").getFirst()).stack().getCount());
    }

    @Test
    void namesTheFaultyField() {
        var result = MachineRecipe.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString("{\"inputs\": {\"input\": [{\"energy\": 5}]}}"));
        assertTrue(result.error().orElseThrow().message().contains("time"), result.error().orElseThrow().message());
        var twoKinds = MachineRecipe.CODEC.codec().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"inputs\": {\"input\": [{\"energy\": 5, \"items\": {\"item\": \"minecraft:redstone\"}}]}, \"time\": 1}"));
        assertTrue(twoKinds.error().orElseThrow().message().contains("exactly one of"));
    }
}
