/*
 * Checks the CraftTweaker script API against a running client game by registering two scripts with
 * CraftTweakerHost, launching a game with a CraftTweaker mod and a test mod, then inspecting the
 * result. The "mmdlib" script defines content and handlers by id; the "crafttweaker" script adds
 * recipes; the test mod's press.xml wires those ids into a machine. All tests share the static
 * game handle and the events list, which the machine and screen handlers append to. j25 asserts
 * the exact contents of events, so nothing else may trigger those handlers first.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.blamejared.crafttweaker.CraftTweakerHost;
import com.blamejared.crafttweaker.api.bracket.custom.RecipeTypeBracketHandler;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker.api.recipe.component.IDecomposedRecipe;
import com.blamejared.crafttweaker.api.recipe.handler.IRecipeHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zone.moddev.mc.lib.TestGame;
import zone.moddev.mc.lib.api.MaterialEventContexts;
import zone.moddev.mc.lib.common.runtime.CrackhammerEvents;
import zone.moddev.mc.lib.common.runtime.SoundTypes;
import zone.moddev.mc.lib.common.runtime.StandardItems;
import zone.moddev.mc.lib.compat.CraftTweaker.crusher.CrushingRecipeManager;
import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.runtime.MachineMenu;
import zone.moddev.mc.lib.gui.value.ScreenValueProviders;
import zone.moddev.mc.lib.machine.neoforge.BaseMachine;

/** Jobs J24-J25: the stand-in CraftTweaker loaded beside a test mod; "scripts" are Java code calling the script API. */
class CraftTweakerTest {
    /**
     * Shared root for the whole class: holds the script template files and the written mods, and
     * serves as the game directory.
     */
    @TempDir
    static Path dir;
    /**
     * Set once by start and used by every test; all tests run against this single launched game.
     */
    static Launcher.Handle game;
    /**
     * Filled by the script cycle and click handlers in firing order. j25 compares it to an exact
     * list, then reads its last entry after the click.
     */
    static final List<String> events = new ArrayList<>();

    /**
     * Scripts must be registered before Launcher.start. scriptRulesOutsideTheirRuns shows that a
     * builder created after startup throws IllegalStateException.
     */
    @BeforeAll
    static void start() throws IOException {
        // Later builders name earlier ones by id: marker builds on mmdlib:pillar, hammer on
        // mmdlib:pickaxe, and mallet on mmdlib:hammer.
        CraftTweakerHost.script("mmdlib", () -> {
            var bronze = new ScriptMaterialBuilder("bronze");
            bronze.setHardness(5);
            // Clears the default item and block sets, so the material yields only bronze_ingot,
            // bronze_pickaxe and bronze_block, which j24 expects to be registered.
            bronze.removeItems("all").addItems("ingot", "pickaxe").removeBlocks("all").addBlocks("block");
            bronze.build();
            new ScriptBlockModule("pillar", "mmdlib:block").build();
            new ScriptBlockBuilder("marker", "mmdlib:pillar").build();
            // The mmdlib:tool factory is why j24 finds the mallet to be a StandardItems.Tool.
            var hammer = new ScriptItemModule("hammer", "mmdlib:pickaxe");
            hammer.setFactory("mmdlib:tool");
            hammer.build();
            var tool = new ScriptToolSettings();
            tool.setMineable("minecraft:mineable/pickaxe");
            var mallet = new ScriptItemBuilder("mallet", "mmdlib:hammer");
            mallet.configureTool(tool);
            mallet.build();
            // One fluid builder gives three registrations that j24 checks: fluid mmdlib:goo, block
            // mmdlib:goo and item mmdlib:goo_bucket.
            new ScriptFluidBuilder("goo").build();
            new ScriptSoundBuilder("ding").build();
            // Registered as a sound type rather than a registry entry; j24 checks it only through
            // SoundTypes.exists.
            var clank = new ScriptSoundTypeBuilder("clank");
            clank.setBase("metal");
            clank.build();
            var tab = new ScriptCreativeTabBuilder("scripted");
            tab.setTitleFallback("Scripted");
            tab.addItems("mmdlib:mallet").addMaterials("mmdlib:bronze").build();
            // J25: a recipe generator, machine cycle handlers, a screen click handler and a screen value.
            ScriptRecipeGeneratorRegistry.register("doubler", generation -> generation.recipe("doubled")
                    .inputItems("input", stack(Items.BUCKET, 1), 1, true).outputItem("output", stack(Items.ARROW, 2), 1).time(1).add());
            // press.xml refers to these as mmdlib:press_started and mmdlib:press_finished. The
            // start handler records the recipe id and the finish handler records the machine id,
            // which gives "start crafttweaker:press_redstone" and "finish ctmod:press" in j25.
            ScriptMachineHandlers.onStart("press_started", cycle -> events.add("start " + cycle.getRecipe()));
            ScriptMachineHandlers.onFinish("press_finished", cycle -> events.add("finish " + cycle.getMachineId()));
            // Bound by the hbox on-click in press.xml; it records the screen id, which j25 expects
            // to be ctmod:press.
            ScriptScreenHandlers.onClick("press_clicked", click -> events.add("click " + click.getScreen()));
            // Reads the block X coordinate of the entity. j25 places the press at x = 2, so the
            // value read back is BigInteger.TWO.
            ScriptScreenValues.whole("press_x", entity -> entity.getBlockPos().getX());
        });
        // Recipes added in this run land in the crafttweaker namespace, so j25 finds
        // press_redstone as crafttweaker:press_redstone.
        CraftTweakerHost.script("crafttweaker", () -> {
            // One redstone becomes one arrow over 2 time units. j25 feeds redstone, so this recipe
            // runs and the doubler's bucket recipe does not.
            new ScriptMachineRecipeBuilder("ctmod:pressing").inputItems("input", stack(Items.REDSTONE, 1), 1, true)
                    .outputItem("output", stack(Items.ARROW, 1), 1).time(2).build("press_redstone");
            // j25 crushes an ender eye and expects a drop of 2 redstone.
            new CrushingRecipeManager().addRecipe("crush_eye", stack(Items.REDSTONE, 2), stack(Items.ENDER_EYE, 1));
        });
        // The template file name carries the __material__ placeholder. j24 reads back the ingot
        // model as mmdlib:models/item/bronze_ingot.json, containing the parent written here.
        Files.createDirectories(dir.resolve("scripts/mmdlibdata/templates/assets/mmdlib/models/item"));
        Files.writeString(dir.resolve("scripts/mmdlibdata/templates/assets/mmdlib/models/item/__material___ingot.json"),
                "{\"parent\": \"minecraft:item/generated\"}");
        // The test mod's press.xml ties everything together. Recipe type ctmod:pressing gets its
        // recipes from the mmdlib:doubler script (producing ctmod:doubled), and the processor uses
        // the script cycle handlers. Storage declares one input slot and one output slot, which
        // j25 addresses as slots 0 and 1.
        game = Launcher.start(Dist.CLIENT, dir, List.of(TestGame.writeMod(dir, "crafttweaker"),
                TestGame.writeMod(dir, "ctmod", "ctmod/ExampleMod.java", TestGame.entry("ctmod"), "mmdlib/machine/press.xml", """
                        <machine xmlns="https://moddev.zone/mmdlib/screen" name="Press">
                          <recipe-type id="ctmod:pressing" generator="zone.moddev.mc.lib.compat.CraftTweaker.ScriptRecipeGenerator">
                            <property name="script" value="mmdlib:doubler"/>
                          </recipe-type>
                          <processor id="main" recipe-type="ctmod:pressing" on-start="mmdlib:press_started" on-finish="mmdlib:press_finished"/>
                          <storage><items><slots id="input" count="1" mode="input"/><slots id="output" count="1" role="output" mode="output"/></items></storage>
                          <screen title="screen.ctmod.press"><hbox on-click="mmdlib:press_clicked"><placeholder name="machine" generator="mmdlib:processing"/></hbox></screen>
                        </machine>""")));
    }

    @Test
    void j24DefinitionScripts() throws IOException {
        // Mixes ids from the material build (bronze_*) with those from the individual builders
        // (marker, mallet, goo_bucket).
        TestGame.registered(BuiltInRegistries.ITEM, "mmdlib:bronze_ingot", "mmdlib:bronze_pickaxe", "mmdlib:bronze_block",
                "mmdlib:marker", "mmdlib:mallet", "mmdlib:goo_bucket");
        TestGame.registered(BuiltInRegistries.BLOCK, "mmdlib:bronze_block", "mmdlib:marker", "mmdlib:goo");
        TestGame.registered(BuiltInRegistries.FLUID, "mmdlib:goo");
        TestGame.registered(BuiltInRegistries.SOUND_EVENT, "mmdlib:ding");
        TestGame.registered(BuiltInRegistries.CREATIVE_MODE_TAB, "mmdlib:scripted");
        assertTrue(SoundTypes.exists("mmdlib:clank"));
        assertInstanceOf(StandardItems.Tool.class, BuiltInRegistries.ITEM.get(ResourceLocation.parse("mmdlib:mallet")));
        // The script material pack: lang and models (client), tags and loot tables (server).
        assertEquals("Bronze Ingot", Language.getInstance().getOrDefault("item.mmdlib.bronze_ingot"));
        // The bronze block must appear in the vanilla pickaxe mineable tag, which comes from the
        // server data of the script material pack.
        var pickaxe = BuiltInRegistries.BLOCK.getTag(TagKey.create(Registries.BLOCK, ResourceLocation.parse("minecraft:mineable/pickaxe"))).orElseThrow();
        assertTrue(pickaxe.stream().anyMatch(block -> block.is(ResourceLocation.parse("mmdlib:bronze_block"))));
        assertTrue(read(PackType.CLIENT_RESOURCES, "mmdlib:models/item/bronze_ingot.json").contains("item/generated"));
        assertTrue(read(PackType.SERVER_DATA, "mmdlib:loot_table/blocks/bronze_block.json").contains("mmdlib:bronze_block"));
        // The material's default fluid, from mmdlib's bundled templates.
        TestGame.registered(BuiltInRegistries.FLUID, "mmdlib:bronze_molten");
        // bronze_molten is never named in the script; the material gets it from the templates
        // bundled with mmdlib.
        assertTrue(read(PackType.CLIENT_RESOURCES, "mmdlib:blockstates/bronze_molten.json").contains("minecraft:block/air"));
        assertTrue(read(PackType.CLIENT_RESOURCES, "mmdlib:models/item/bronze_molten_bucket.json").contains("\"mmdlib:bronze_molten\""));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void j25RecipesGeneratorsAndHandlers() throws Exception {
        var recipes = game.resources().getRecipeManager();
        assertTrue(recipes.byKey(ResourceLocation.parse("ctmod:doubled")).isPresent(), "the script generator's recipe");
        // The script machine recipe runs in the machine, with the script cycle handlers.
        var pos = new BlockPos(2, 0, 0);
        // Flag 3 is the usual block update plus client sync. The block at (2, 0, 0) is the press
        // from the test mod.
        game.level().setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("ctmod:press")).defaultBlockState(), 3);
        var items = game.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        // insertItem with simulate false returns the remainder, so an empty stack means slot 0
        // took all the redstone.
        assertTrue(items.insertItem(0, new ItemStack(Items.REDSTONE), false).isEmpty());
        // Five ticks give margin over the recipe time of 2; the supplier always reports time left,
        // so each tick runs in full.
        for (int i = 0; i < 5; i++) game.server().tickServer(() -> true);
        assertEquals(Items.ARROW, items.getStackInSlot(1).getItem());
        assertEquals(List.of("start crafttweaker:press_redstone", "finish ctmod:press"), events);
        // The crackhammer crushes with the script crushing recipe.
        var eye = new ItemEntity(game.level(), 0, 1, 0, new ItemStack(Items.ENDER_EYE));
        game.level().addFreshEntity(eye);
        // The mallet is passed as the held item, so the crush uses the script tool against the eye
        // entity.
        CrackhammerEvents.crush(game.player(), new MaterialEventContexts.EntityTarget(eye, InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("mmdlib:mallet")))));
        assertTrue(game.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(16), item -> true).stream()
                .anyMatch(item -> item.getItem().is(Items.REDSTONE) && item.getItem().getCount() == 2));
        // The screen value and the click handler, through the machine's open screen.
        var machine = game.level().getBlockEntity(pos);
        // Applies the press_x reader directly to the press block entity.
        assertEquals(BigInteger.TWO, ScreenValueProviders.GLOBAL.get(ResourceLocation.parse("mmdlib:press_x")).orElseThrow().reader().apply(machine));
        assertTrue(((BaseMachine) machine).openScreen(game.player()));
        var menu = (MachineMenu) game.player().containerMenu;
        // Takes the first element with a click action, which is the hbox bound to
        // mmdlib:press_clicked.
        var box = menu.bound.screen().elements().stream().filter(element -> element.common().clicks().click().isPresent()).findFirst().orElseThrow();
        assertTrue(ElementActions.CLICK.execute(new ElementAction.Context(game.player(), menu, box), new ElementActions.Click(0, 0, 0)));
        // The click entry comes after the two machine entries, so it is checked as the last
        // element.
        assertEquals("click ctmod:press", events.getLast());
        // MachineRecipeHandler: dump, and decompose then recompose to the same recipe.
        var holder = (RecipeHolder) recipes.byKey(ResourceLocation.parse("crafttweaker:press_redstone")).orElseThrow();
        // Raw types are used because the handler is looked up from the recipe's runtime class.
        var handler = (IRecipeHandler) CraftTweakerHost.recipeHandler(holder.value().getClass());
        var manager = RecipeTypeBracketHandler.getOrDefault(holder.value().getType());
        RegistryAccess access = game.server().registryAccess();
        String dump = handler.dumpToCommandString(manager, access, holder);
        // The dump must read as a MachineRecipeBuilder call, with the time and the full recipe id
        // that the script used.
        assertTrue(dump.startsWith("new MachineRecipeBuilder(\"ctmod:pressing\").inputItems(\"input\", ") && dump.endsWith(".time(2).build(\"crafttweaker:press_redstone\");"), dump);
        // Round trip: decompose the recipe into components, rebuild it, and dump the rebuilt
        // recipe under the same id; the two dumps must match exactly.
        var again = (Recipe) handler.recompose(manager, access, (IDecomposedRecipe) handler.decompose(manager, access, holder.value()).orElseThrow()).orElseThrow();
        assertEquals(dump, handler.dumpToCommandString(manager, access, new RecipeHolder<>(holder.id(), again)));
    }

    @Test
    void scriptRulesOutsideTheirRuns() {
        // Any builder created after startup is refused, with a message pointing at the startup
        // loader.
        var late = assertThrows(IllegalStateException.class, () -> new ScriptSoundBuilder("late"));
        assertTrue(late.getMessage().contains("#loader mmdlib scripts at startup"), late.getMessage());
        // press.xml declares only the groups input and output, so "nowhere" is unknown; build
        // reports this with the recipe id as a prefix.
        var misplaced = new ScriptMachineRecipeBuilder("ctmod:pressing").inputItems("nowhere", stack(Items.REDSTONE, 1), 1, true).time(1);
        var error = assertThrows(IllegalArgumentException.class, () -> misplaced.build("bad"));
        assertTrue(error.getMessage().startsWith("Machine recipe bad: ") && error.getMessage().contains("unknown recipe input group nowhere"), error.getMessage());
        assertThrows(IllegalArgumentException.class, () -> new CrushingRecipeManager().addRecipe("two", stack(Items.REDSTONE, 1), stack(Items.ENDER_EYE, 2)));
    }

    /**
     * Wraps a vanilla stack into the CraftTweaker IItemStack type that the script builders take.
     */
    private static IItemStack stack(Item item, int count) {
        return IItemStack.of(new ItemStack(item, count));
    }

    // A file of the script material pack, as the host's pack finders see it.
    private static String read(PackType type, String id) throws IOException {
        // Posts a pack-finder event on the mmdlib mod bus and collects every pack that is offered.
        // It then opens the one with id mmdlib/script_materials; orElseThrow fails the test if
        // that pack is absent.
        var found = new ArrayList<Pack>();
        game.buses().get("mmdlib").post(new AddPackFindersEvent(type, source -> source.loadPacks(found::add)));
        var pack = found.stream().filter(candidate -> candidate.getId().equals("mmdlib/script_materials")).findFirst().orElseThrow().open();
        // get() throws if the resource is missing from the pack. The stream is closed by
        // try-with-resources, and its bytes are decoded as UTF-8.
        try (var in = pack.getResource(type, ResourceLocation.parse(id)).get()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
