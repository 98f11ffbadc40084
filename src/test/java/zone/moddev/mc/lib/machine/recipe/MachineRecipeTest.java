/*
 * Checks that the machine recipe codec's error messages point at the faulty part: a missing time
 * key, and an input entry that gives both energy and items.
 */
package zone.moddev.mc.lib.machine.recipe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

class MachineRecipeTest {
    @Test
    void namesTheFaultyField() {
        var result = MachineRecipe.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString("{\"inputs\": {\"input\": [{\"energy\": 5}]}}"));
        // The parse error's text is also the assertion's failure message, so a failing run shows
        // what the codec actually reported.
        assertTrue(result.error().orElseThrow().message().contains("time"), result.error().orElseThrow().message());
        var twoKinds = MachineRecipe.CODEC.codec().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"inputs\": {\"input\": [{\"energy\": 5, \"items\": {\"item\": \"minecraft:redstone\"}}]}, \"time\": 1}"));
        assertTrue(twoKinds.error().orElseThrow().message().contains("exactly one of"));
    }
}
