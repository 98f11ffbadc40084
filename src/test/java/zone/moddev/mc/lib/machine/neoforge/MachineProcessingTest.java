/*
 * Starts one game with a test mod built from in-memory files, then checks what the machine library
 * makes of it. The mod holds a material, four machine XML definitions, a processor written as Java
 * source, recipes and tags. The tests cover registration and generated resources, in-level
 * processing timing, upgrades, energy scheduling, blocked output, redstone and button pauses,
 * recipe matching, chain state round trips and generated or bundled recipes. All tests share the
 * static game handle, its level and its recipe manager, which start() fills once before any test.
 * Each test places its machines at its own x offset so they stay apart.
 */
package zone.moddev.mc.lib.machine.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.TestGame;
import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.api.capabilities.ItemStorage;
import zone.moddev.mc.lib.machine.feature.RecipeChain;
import zone.moddev.mc.lib.machine.feature.RecipeProcessor;
import zone.moddev.mc.lib.machine.feature.RecipeProcessor.Status;
import zone.moddev.mc.lib.machine.inventory.MachineInventory;
import zone.moddev.mc.lib.machine.recipe.MachineProduct;
import zone.moddev.mc.lib.machine.recipe.MachineRecipe;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeEntry;

/** Jobs J13-J15 (machines from XML, processing in the level, generated recipes) from one start on a test mod. */
class MachineProcessingTest {
    /**
     * Package prefix; appending a generator's simple class name gives the fully qualified name
     * used in a recipe-type generator attribute.
     */
    private static final String GENERATION = "zone.moddev.mc.lib.machine.recipe.generation.";
    /**
     * Storage shared by every machine: five item groups in this order, plus an energy buffer of
     * 10000 that accepts up to 10000 and gives none out.
     */
    private static final String STORAGE = "<storage><items><slots id=\"input\" mode=\"input\"/><slots id=\"output\" role=\"output\" mode=\"output\"/>"
            + "<slots id=\"bonus\" role=\"output\" mode=\"output\"/><slots id=\"gearbox\" role=\"manual\" mode=\"disabled\"/>"
            + "<slots id=\"capacitor\" role=\"manual\" mode=\"disabled\"/></items><energy capacity=\"10000\" input=\"10000\" output=\"0\"/></storage>";
    /**
     * Slot indices that treat each group declared in STORAGE as one slot, in declaration order.
     */
    private static final int INPUT = 0, OUTPUT = 1, BONUS = 2, GEARBOX = 3, CAPACITOR = 4;
    @TempDir
    static Path dir;
    static Launcher.Handle game;
    /**
     * Number of machines placed so far; place() reads it and then increments it, so the third
     * placement lands at x = 8.
     */
    static int placed;

    /**
     * Builds a machine definition from a recipe-type fragment and a processor fragment. An empty
     * type, as for the counter, gives a machine with no recipe type. The upgrades feature points
     * at the gearbox and capacitor groups, and the redstone feature defaults to pausing while
     * powered.
     */
    static String machine(String type, String processor) {
        return "<machine xmlns=\"https://moddev.zone/mmdlib/screen\" name=\"M\" redstone=\"true\">" + type + processor + STORAGE
                + "<feature type=\"mmdlib:upgrades\"><option name=\"gearbox-slot\" value=\"gearbox\"/><option name=\"capacitor-slot\" value=\"capacitor\"/></feature>"
                + "<feature type=\"mmdlib:redstone\"><option name=\"default-mode\" value=\"pause-while-powered\"/></feature>"
                + "<screen title=\"screen.mtest.m\"><hbox><placeholder name=\"machine\" generator=\"mmdlib:processing\"/></hbox></screen></machine>";
    }

    /**
     * Inputs and outputs arrive already formatted as group entries, joined with commas by the
     * caller.
     */
    static String recipe(String type, String inputs, String outputs, int time) {
        return "{\"type\": \"" + type + "\", \"inputs\": {" + inputs + "}, \"outputs\": {" + outputs + "}, \"time\": " + time + "}";
    }

    /**
     * For example, items("input", "mtest:tin_ore", 1) gives one input group holding a single entry
     * that asks for one tin ore.
     */
    static String items(String group, String item, int count) {
        return "\"" + group + "\": [{\"items\": {\"item\": \"" + item + "\"}, \"count\": " + count + "}]";
    }

    /**
     * A chance of 1 marks a guaranteed product; the block recipe uses 0.5 for its bonus.
     */
    static String product(String group, String item, int count, double chance) {
        return "\"" + group + "\": [{\"item\": {\"id\": \"" + item + "\", \"count\": " + count + "}, \"chance\": " + chance + "}]";
    }

    @BeforeAll
    static void start() throws IOException {
        // After the directory and mod id come path and content pairs. The tin material supplies
        // the tin_ingot, tin_block and tin_ore items the tests use. The crusher gets a generator
        // with time 40, the smelter one that converts smelting recipes, and the counter a class
        // named by its source file. press.json gives the input group two entries, 2 ingots and 1
        // ingot. bundle.json wraps one crushing recipe under the key "a".
        game = TestGame.start(dir, "mtest",
                "mmdlib/material/tin.json", "{\"hardness\": 5, \"strength\": 4, \"items\": \"ingot\", \"blocks\": \"block ore\"}",
                "mmdlib/machine/grinder.xml", machine("<recipe-type id=\"mtest:grinding\" name=\"Grinding\"/>",
                        "<processor id=\"main\" recipe-type=\"mtest:grinding\"/>"),
                "mmdlib/machine/counter.xml", machine("", "<processor id=\"main\" class=\"mtest.Counter\"/>"),
                "mmdlib/machine/crusher.xml", machine("<recipe-type id=\"mtest:crushing\" generator=\"" + GENERATION + "OreToIngotGenerator\">"
                        + "<property name=\"time\" value=\"40\"/></recipe-type>", "<processor id=\"main\" recipe-type=\"mtest:crushing\"/>"),
                "mmdlib/machine/smelter.xml", machine("<recipe-type id=\"mtest:smelting\" generator=\"" + GENERATION + "SmeltingRecipeGenerator\"/>",
                        "<processor id=\"main\" recipe-type=\"mtest:smelting\"/>"),
                "mtest/Counter.java", """
                        package mtest;
                        import zone.moddev.mc.lib.machine.feature.*;
                        public class Counter extends StoredProcessor {
                            private final ProcessorState.Key<Integer> count = variables.define("count", com.mojang.serialization.Codec.INT, 0);
                            @Override public boolean canStart(ProcessorState variables, ProcessorMachine machine) { return true; }
                            @Override public ProcessState process(ProcessorState variables, ProcessorMachine machine, int ticks) {
                                variables.set(count, variables.get(count) + ticks);
                                return ProcessState.RUNNING;
                            }
                        }
                        """,
                // ore: 2050 FE over 100 ticks; block: a chance product; 3 ingots claimed by two entries of one group
                "data/mtest/recipe/grind_ore.json", recipe("mtest:grinding", items("input", "mtest:tin_ore", 1) + ", \"energy\": [{\"energy\": 2050}]",
                        product("output", "mtest:tin_ingot", 2, 1), 100),
                "data/mtest/recipe/grind_block.json", recipe("mtest:grinding", items("input", "mtest:tin_block", 1),
                        product("output", "mtest:tin_ingot", 1, 1) + ", " + product("bonus", "mtest:tin_ore", 1, 0.5), 1),
                "data/mtest/recipe/press.json", "{\"type\": \"mtest:grinding\", \"inputs\": {\"input\": [{\"items\": {\"item\": \"mtest:tin_ingot\"}, \"count\": 2},"
                        + " {\"items\": {\"item\": \"mtest:tin_ingot\"}}]}, \"outputs\": {" + product("output", "mtest:tin_block", 1, 1) + "}, \"time\": 1}",
                "data/mtest/recipe/bundle.json", "{\"type\": \"mmdlib:machine_recipes\", \"recipes\": {\"a\": "
                        + recipe("mtest:crushing", items("input", "mtest:tin_block", 1), product("output", "mtest:tin_ore", 1, 1), 5) + "}}",
                "data/mtest/recipe/smelt_ore.json", "{\"type\": \"minecraft:smelting\", \"ingredient\": {\"item\": \"mtest:tin_ore\"},"
                        + " \"result\": {\"id\": \"mtest:tin_ingot\"}, \"cookingtime\": 30}",
                "data/c/tags/item/ores/tin.json", "{\"values\": [\"mtest:tin_ore\"]}",
                "data/c/tags/item/ingots/tin.json", "{\"values\": [\"mtest:tin_ingot\"]}");
    }

    /** Places a machine in the level (each test on its own spot) and gives it energy through its capability. */
    static DefinedMachineEntity place(String id, int energy) {
        // Machines sit four blocks apart on x, so a block set above one machine is not next to
        // another.
        var pos = new BlockPos(4 * placed++, 64, 0);
        // Flag 3 updates neighbours and clients, so placement creates the block entity read on the
        // next line.
        game.level().setBlock(pos, MachineContent.block(ResourceLocation.parse(id)).defaultBlockState(), 3);
        var machine = assertInstanceOf(DefinedMachineEntity.class, game.level().getBlockEntity(pos));
        // The energy capability must accept the full amount; with 0 this asserts that nothing was
        // accepted.
        assertEquals(energy, game.level().getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.UP).receiveEnergy(energy, false));
        return machine;
    }

    /** Inserts items into the machine's input group from its top face. */
    static void feed(DefinedMachineEntity machine, String item, int count) {
        var handler = game.level().getCapability(Capabilities.ItemHandler.BLOCK, machine.getBlockPos(), Direction.UP);
        // insertItem returns what it could not insert, so EMPTY means the whole stack went in.
        assertEquals(ItemStack.EMPTY, handler.insertItem(INPUT, new ItemStack(item(item), count), false));
    }

    static void tick(int ticks) {
        // Each call runs one server tick; the supplier always reporting time left keeps the tick
        // from being cut short.
        for (int i = 0; i < ticks; i++) game.server().tickServer(() -> true);
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    static RecipeProcessor main(DefinedMachineEntity machine) {
        // orElseThrow fails the calling test if the machine has no processor named main.
        return machine.features.processor("main").orElseThrow();
    }

    static int count(DefinedMachineEntity machine, int slot) {
        return machine.items.getStackInSlot(slot).getCount();
    }

    @Test
    void j13MachinesFromXml() {
        // Each XML file must produce a block, a block item and a block entity type under the
        // machine's own id.
        for (String id : List.of("mtest:grinder", "mtest:counter", "mtest:crusher", "mtest:smelter")) {
            TestGame.registered(BuiltInRegistries.BLOCK, id);
            TestGame.registered(BuiltInRegistries.ITEM, id);
            TestGame.registered(BuiltInRegistries.BLOCK_ENTITY_TYPE, id);
        }
        TestGame.registered(BuiltInRegistries.RECIPE_TYPE, "mtest:grinding", "mtest:crushing", "mtest:smelting", "mmdlib:machine_recipes");
        TestGame.registered(BuiltInRegistries.RECIPE_SERIALIZER, "mtest:grinding", "mtest:crushing", "mtest:smelting", "mmdlib:machine_recipes");
        assertInstanceOf(MachineRecoveryItem.class, MachineContent.recoveryItem());
        // Pack keys are turned into strings so they can be compared with namespace:path text.
        var assets = MachineResourcePack.build(PackType.CLIENT_RESOURCES).keySet().stream().map(String::valueOf).toList();
        assertTrue(assets.containsAll(List.of("mtest:blockstates/grinder.json", "mtest:models/block/grinder.json",
                "mtest:models/item/grinder.json", "mtest:lang/en_us.json")), assets.toString());
        var data = MachineResourcePack.build(PackType.SERVER_DATA);
        // The loot table bytes are decoded as UTF-8 and checked for the machine's name field in
        // compact JSON.
        assertTrue(new String(data.get(ResourceLocation.parse("mtest:loot_table/blocks/grinder.json")), StandardCharsets.UTF_8)
                .contains("\"name\":\"mtest:grinder\""));
        // Through the start: the client pack's language is loaded, the data pack's mineable tag bound.
        assertEquals("M", Language.getInstance().getOrDefault("block.mtest.grinder", "?"));
        assertTrue(MachineContent.block(ResourceLocation.parse("mtest:grinder")).defaultBlockState()
                .is(TagKey.create(Registries.BLOCK, ResourceLocation.parse("minecraft:mineable/pickaxe"))));
    }

    @Test
    void j14PlacedMachineProcessesRecipes() {
        // Timing trace for the ore recipe: the first tick starts the cycle and each later tick
        // adds one step. After 1 + 99 ticks progress is 99 and nothing is out yet; tick 101
        // reaches 100, consumes one of the three ores, outputs two ingots and has drawn the whole
        // 2050 FE.
        var grinder = place("mtest:grinder", 10000);
        feed(grinder, "mtest:tin_ore", 3);
        tick(1);
        assertEquals(Status.RUNNING, main(grinder).status());
        tick(99);
        assertEquals(0, count(grinder, OUTPUT));
        tick(1);
        assertEquals(2, count(grinder, INPUT));
        assertEquals(2, count(grinder, OUTPUT));
        assertEquals(10000 - 2050, grinder.energy.stored());
        // A product with chance 0.5 comes out of some cycles only; the guaranteed one out of each.
        grinder.items.extractItem(INPUT, 2, false);
        feed(grinder, "mtest:tin_block", 32);
        // Each time-1 cycle takes a start tick and a step tick, so 64 ticks cover 32 blocks.
        tick(64);
        assertEquals(0, count(grinder, INPUT));
        assertEquals(2 + 32, count(grinder, OUTPUT));
        int bonus = count(grinder, BONUS);
        // Thirty-two independent 0.5 rolls land at 0 or 32 with a chance of only 2 in 2^32.
        assertTrue(bonus > 0 && bonus < 32, "bonus " + bonus);
    }

    @Test
    void j14CustomProcessorClassRuns() {
        // No energy is given because this processor's canStart ignores energy; five ticks must add
        // up to a count of 5.
        var counter = place("mtest:counter", 0);
        tick(5);
        assertEquals(5, counter.features.findProcessor("main").orElseThrow().variable("count"));
    }

    @Test
    void upgradeFactors() {
        // Eight gearboxes double the steps a tick; four add a step every second tick. Capacitors add an eighth each.
        for (int[] gearboxes : new int[][] {{8, 51}, {4, 68}}) {
            // Each pass places a new grinder, so the second pass starts from a fresh machine.
            var grinder = place("mtest:grinder", 10000);
            grinder.items.insertItem(GEARBOX, new ItemStack(MMDLib.GEARBOX_UPGRADE.get(), gearboxes[0]), false);
            feed(grinder, "mtest:tin_ore", 1);
            tick(gearboxes[1] - 1);
            assertEquals(0, count(grinder, OUTPUT), gearboxes[0] + " gearboxes");
            tick(1);
            assertEquals(2, count(grinder, OUTPUT), gearboxes[0] + " gearboxes");
        }
        var grinder = place("mtest:grinder", 0);
        grinder.items.insertItem(CAPACITOR, new ItemStack(MMDLib.CAPACITOR_UPGRADE.get(), 1), false);
        // One capacitor adds an eighth of 10000: 10000 + 1250 = 11250.
        assertEquals(11250, grinder.energy.capacity());
        grinder.items.insertItem(CAPACITOR, new ItemStack(MMDLib.CAPACITOR_UPGRADE.get(), 7), false);
        // Eight capacitors in total add eight eighths, doubling the capacity to 20000.
        assertEquals(20000, grinder.energy.capacity());
        assertEquals(20000, grinder.energy.receiveEnergy(30000, false));
        grinder.items.extractItem(CAPACITOR, 8, false);
        assertEquals(10000, grinder.energy.capacity());
        // Taking all eight capacitors out drops the capacity back, and the 20000 stored is cut to
        // the new 10000.
        assertEquals(10000, grinder.energy.stored());
    }

    @Test
    void energyScheduleAndStall() {
        // 2050 FE over 100 ticks: 20 a tick, one more every second tick; without the next share the cycle stalls.
        var grinder = place("mtest:grinder", 50);
        feed(grinder, "mtest:tin_ore", 1);
        // Tick 1 only starts the cycle; tick 2 draws the first share of 20.
        tick(2);
        assertEquals(50 - 20, grinder.energy.stored());
        tick(1);
        // Tick 3 draws 21, the extra unit of the half: 20 + 21 = 41 drawn, leaving 9.
        assertEquals(50 - 41, grinder.energy.stored());
        tick(3);
        // The next share of 20 exceeds the 9 stored, so progress stays at 2 and the ore is not yet
        // consumed.
        assertEquals(Status.STALLED, main(grinder).status());
        assertEquals(2, main(grinder).progress());
        assertEquals(1, count(grinder, INPUT));
        // Exactly the remainder: 2050 - 41 = 2009, with 9 stored plus 2000 added.
        grinder.energy.receiveEnergy(2000, false);
        // Steps 3 to 100 are 98 ticks, finishing the cycle and emptying the buffer.
        tick(98);
        assertEquals(2, count(grinder, OUTPUT));
        assertEquals(0, grinder.energy.stored());
    }

    @Test
    void outputFullBlocks() {
        var grinder = place("mtest:grinder", 10000);
        // 63 ingots plus the recipe's 2 would pass the stack limit of 64.
        grinder.items.setStackInSlot(OUTPUT, new ItemStack(item("mtest:tin_ingot"), 63));
        feed(grinder, "mtest:tin_ore", 1);
        tick(5);
        assertTrue(main(grinder).outputBlocked(game.level()));
        // A blocked output keeps the processor idle: no input is consumed and no energy is drawn.
        assertEquals(Status.IDLE, main(grinder).status());
        assertEquals(1, count(grinder, INPUT));
        assertEquals(10000, grinder.energy.stored());
    }

    @Test
    void pausesByRedstoneAndButton() {
        var grinder = place("mtest:grinder", 10000);
        feed(grinder, "mtest:tin_ore", 1);
        // Eleven ticks are one start tick plus ten steps.
        tick(11);
        assertEquals(10, main(grinder).progress());
        // A powered neighbour holds the cycle
        var torch = new Block(BlockBehaviour.Properties.of()) {
            @Override
            protected boolean isSignalSource(BlockState state) {
                return true;
            }

            @Override
            protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
                return 15;
            }
        };
        var above = grinder.getBlockPos().above();
        // Placed directly above the grinder, so the redstone feature's pause-while-powered default
        // applies.
        game.level().setBlock(above, torch.defaultBlockState(), 3);
        tick(10);
        assertEquals(10, main(grinder).progress());
        game.level().removeBlock(above, false);
        tick(10);
        // Once the block is removed, progress resumes from 10 and reaches 20 after ten more ticks.
        assertEquals(20, main(grinder).progress());
        // The processor's pause button (ProcessorButtonElement) pauses and resumes it
        assertTrue(grinder.screenFeatures().setProcessorPaused("main", true));
        tick(10);
        assertEquals(Status.PAUSED, main(grinder).status());
        assertEquals(20, main(grinder).progress());
        grinder.screenFeatures().setProcessorPaused("main", false);
        // Eighty more steps take progress from 20 to 100, completing the cycle.
        tick(80);
        assertEquals(2, count(grinder, OUTPUT));
    }

    @Test
    void recipeMatchingClaims() {
        // Two entries of one group claim distinct items: 2 + 1 ingots, so two ingots start nothing
        var grinder = place("mtest:grinder", 0);
        feed(grinder, "mtest:tin_ingot", 2);
        // With only two ingots, no claim can fill both entries, so after 25 ticks the processor is
        // still idle and both ingots remain.
        tick(25);
        assertEquals(Status.IDLE, main(grinder).status());
        assertEquals(2, count(grinder, INPUT));
        feed(grinder, "mtest:tin_ingot", 1);
        // With three ingots both entries are claimed: one start tick plus one step uses all three
        // and yields one block.
        tick(2);
        assertEquals(0, count(grinder, INPUT));
        assertEquals(1, count(grinder, OUTPUT));
    }

    @Test
    void recipeChainRestoresBufferLimits() {
        // A root stage aims at a full stack with its buffer lowered to 2; a saved and restored chain still stops at 2.
        var recipe = MachineRecipe.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(recipe("mtest:grinding",
                "\"energy\": [{\"energy\": 1}]", product("output", "mtest:tin_ingot", 1, 1), 1))).getOrThrow();
        var items = new ItemStorage(1);
        var energy = new EnergyBuffer(100, 100);
        // The buffer is filled to 100, enough for many cycles at one unit each.
        energy.receiveEnergy(100, false);
        // Maps the recipe's output and energy groups onto standalone storage, with no machine
        // involved.
        var step = new RecipeChain.Step(ResourceLocation.parse("mtest:ingots"), recipe, MachineInventory.builder()
                .group("output", StorageGroups.items(items, 0)).group("energy", StorageGroups.energy(energy)).build());
        var chain = new RecipeChain(List.of(step));
        chain.target(0, 64);
        chain.bufferLimit(0, 2);
        var restored = new RecipeChain(List.of(step));
        // The chain's state is encoded to NBT and decoded back, so the limit must survive
        // serialization; restore must report success.
        assertTrue(restored.restore(RecipeChain.State.CODEC.parse(NbtOps.INSTANCE,
                RecipeChain.State.CODEC.encodeStart(NbtOps.INSTANCE, chain.state()).getOrThrow()).getOrThrow()));
        // Ten ticks could make far more than two ingots, so a count of 2 shows the restored buffer
        // limit was applied.
        for (int i = 0; i < 10; i++) restored.tick(RandomSource.create());
        assertEquals(2, items.getStackInSlot(0).getCount());
    }

    @Test
    void j15GeneratedAndBundledRecipes() throws Exception {
        var recipes = game.server().getRecipeManager();
        // The generated id follows the tag path ores/tin that the c:ores/tin tag defines.
        var crushing = (MachineRecipeEntry) recipes.byKey(ResourceLocation.parse("mtest:generated/crushing/ores/tin")).orElseThrow().value();
        assertEquals(40, crushing.recipe().time());
        var ingots = (MachineProduct.ItemProduct) crushing.recipe().outputs().get("output").getFirst();
        // The stacks are compared through toString, since ItemStack does not compare by value.
        assertEquals(new ItemStack(item("mtest:tin_ingot"), 2).toString(), ingots.stack().toString());
        // The id embeds the source recipe's type and its namespace and path; its time 30 comes
        // from the smelting recipe's cookingtime.
        var smelting = (MachineRecipeEntry) recipes.byKey(ResourceLocation.parse("mtest:generated/smelting/smelting/mtest/smelt_ore")).orElseThrow().value();
        assertEquals(30, smelting.recipe().time());
        assertEquals(MachineContent.recipeType(ResourceLocation.parse("mtest:smelting")), smelting.type());
        // The bundle's inner recipe gets the id bundle/a, while the bundle file itself yields no
        // recipe.
        var bundled = (MachineRecipeEntry) recipes.byKey(ResourceLocation.parse("mtest:bundle/a")).orElseThrow().value();
        assertEquals(5, bundled.recipe().time());
        assertFalse(recipes.byKey(ResourceLocation.parse("mtest:bundle")).isPresent());
        // A recipe naming a group its machine lacks fails the reload
        String output = TestGame.failedStart(TestGame.writeMod(dir, "badrecipe",
                "mmdlib/machine/grinder.xml", machine("<recipe-type id=\"badrecipe:grinding\"/>", "<processor id=\"main\" recipe-type=\"badrecipe:grinding\"/>"),
                "data/badrecipe/recipe/bad.json", recipe("badrecipe:grinding", items("hopper", "minecraft:redstone", 1),
                        product("output", "minecraft:redstone", 1, 1), 1)));
        assertTrue(output.contains("Recipe badrecipe:bad: badrecipe:grinder: unknown recipe input group hopper"), output);
    }
}
