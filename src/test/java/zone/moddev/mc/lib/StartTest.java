package zone.moddev.mc.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zone.moddev.mc.lib.util.Registries.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zone.moddev.mc.lib.common.fluid.FluidBottles;
import zone.moddev.mc.lib.common.runtime.SoundTypes;

/** Jobs J1-J6 and J12, each from one start of the host through the launcher, on a test mod written here. */
class StartTest {
    @TempDir
    static Path dir;
    static Launcher.Handle game;
    static String log;

    @BeforeAll
    static void start() throws IOException {
        // The test mod's entry class is the example's, in its own namespace.
        String entry = TestGame.entry("testmod");
        // gear's group and coin's creative_menu_stacks both name the spares tab, main is the mod's
        // default tab, and tools lists coin before the copper material.
        Path mod = TestGame.writeMod(dir, "testmod", "testmod/ExampleMod.java", entry,
                "mmdlib/material/copper.json", "{\"hardness\": 8, \"strength\": 6, \"items\": \"ingot pickaxe helmet arrow testmod:gear\", \"blocks\": \"block\"}",
                "mmdlib/item/gear.json", "{\"factory\": \"mmdlib:basic_item\", \"template\": {\"group\": \"testmod:spares\"}}",
                "mmdlib/standalone/block/marker.json", "{\"module\": \"mmdlib:block\", \"template\": {\"properties\": {\"sound\": \"testmod:clank\"}}}",
                "mmdlib/standalone/item/coin.json", "{\"module\": \"mmdlib:ingot\", \"template\": {\"creative_menu_stacks\": [{\"count\": 4, \"tabs\": [\"testmod:spares\"]}]}}",
                "mmdlib/standalone/fluid/goo.json", "{\"module\": \"mmdlib:molten\"}",
                "mmdlib/sound/ding.json", "{}",
                "mmdlib/sound_type/clank.json", "{\"base\": \"metal\", \"volume\": 0.8}",
                "mmdlib/creative_tab/tools.json", "{\"title_fallback\": \"Tools\", \"icon\": \"testmod:copper_pickaxe\","
                        + " \"contents\": [\"testmod:coin\", {\"material\": \"testmod:copper\"}]}",
                "mmdlib/creative_tab/spares.json", "{\"contents\": [\"testmod:marker\"]}",
                "mmdlib/creative_tab/main.json", "{\"icon\": \"testmod:coin\", \"default_for_mod\": true}");
        // Written before the start, so j1 can check the loaded values: crush_count 3 and the slots
        // back and belt.
        Files.createDirectories(dir.resolve("serverconfig"));
        Files.writeString(dir.resolve("serverconfig/mmdlib-server.toml"),
                "[crackhammer]\ncrush_count = 3\n[inventory]\ncontainer_slots = [\"back\", \"belt\"]\n");
        var err = System.err;
        var captured = new ByteArrayOutputStream();
        // Standard error is captured so j1 can search the loader's summary line; the finally block
        // restores and echoes it even when the start throws.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            game = Launcher.start(Dist.CLIENT, dir, List.of(mod));
        } finally {
            System.setErr(err);
            log = captured.toString(StandardCharsets.UTF_8);
            err.print(log);
        }
    }

    @Test
    void j1StartAndConfig() {
        assertEquals(List.of("mmdlib", "testmod"), game.mods().stream().map(mod -> mod.getModId()).toList());
        // The counts must follow the files written in start: 3 creative tabs are tools, spares and
        // main, 1 sound event is ding, 1 material is copper.
        assertTrue(log.contains("Loaded MMDLib definitions: 2 item modules, 1 block modules, 0 fluid modules, 1 extension files, "
                + "1 materials, 1 standalone blocks, 1 standalone items, 1 standalone fluids, 1 sound events, 3 creative tabs"), log);
        assertEquals(3, MMDLibConfig.CRACKHAMMER_CRUSH_COUNT.getAsInt());
        assertEquals(List.of("back", "belt"), MMDLibConfig.CONTAINER_SLOTS.get());
    }

    @Test
    void j2Materials() throws Exception {
        TestGame.registered(BuiltInRegistries.ITEM, "testmod:copper_ingot", "testmod:copper_pickaxe", "testmod:copper_helmet",
                "testmod:copper_arrow", "testmod:copper_block", "testmod:copper_molten_bucket");
        TestGame.registered(BuiltInRegistries.BLOCK, "testmod:copper_block", "testmod:copper_molten");
        TestGame.registered(BuiltInRegistries.FLUID, "testmod:copper_molten", "testmod:flowing_copper_molten");
        TestGame.registered(NeoForgeRegistries.FLUID_TYPES, "testmod:copper_molten");
        TestGame.registered(BuiltInRegistries.ARMOR_MATERIAL, "testmod:copper");
        TestGame.registered(BuiltInRegistries.ENTITY_TYPE, "testmod:copper_arrow");
        // Runs in its own JVM and must fail, with output naming both the file and the word nugget.
        String output = TestGame.failedStart(TestGame.writeMod(dir, "badmaterial", "mmdlib/material/tin.json", "{\"hardness\": 4, \"items\": \"ingot nugget\"}"));
        assertTrue(output.contains("Start failed") && output.contains("tin.json") && output.contains("nugget"), output);
    }

    @Test
    void j3ModulesAndStandaloneContent() {
        TestGame.registered(BuiltInRegistries.ITEM, "testmod:copper_gear", "testmod:marker", "testmod:coin", "testmod:goo_bucket");
        TestGame.registered(BuiltInRegistries.BLOCK, "testmod:marker", "testmod:goo");
        TestGame.registered(BuiltInRegistries.FLUID, "testmod:goo", "testmod:flowing_goo");
    }

    @Test
    void j4SoundsAndSoundSets() throws Exception {
        TestGame.registered(BuiltInRegistries.SOUND_EVENT, "testmod:ding");
        assertTrue(SoundTypes.exists("testmod:clank"));
        String output = TestGame.failedStart(TestGame.writeMod(dir, "badsound", "mmdlib/standalone/block/bad.json",
                "{\"module\": \"mmdlib:block\", \"template\": {\"properties\": {\"sound\": \"badsound:nope\"}}}"));
        assertTrue(output.contains("Block badsound:bad names an unknown sound set: badsound:nope"), output);
    }

    @Test
    void j5CreativeTabs() {
        var items = contents("testmod:tools");
        // coin comes first because it is listed first in tools' contents; the material entry adds
        // copper's items after it.
        assertEquals("testmod:coin", items.getFirst());
        assertTrue(items.containsAll(List.of("testmod:copper_ingot", "testmod:copper_pickaxe", "testmod:copper_block")), items.toString());
        var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.parse("testmod:tools"));
        assertEquals("testmod:copper_pickaxe", String.valueOf(BuiltInRegistries.ITEM.getKey(tab.getIconItem().getItem())));
        TestGame.registered(BuiltInRegistries.CREATIVE_MODE_TAB, "mmdlib:materials");
        // group and creative_menu_stacks name spares; main, the default tab, gets the items that name no tab
        assertEquals(List.of("testmod:marker", "testmod:coin", "testmod:copper_gear"), contents("testmod:spares"));
        // main gets copper_ingot and marker but not coin, whose creative_menu_stacks name spares.
        var main = contents("testmod:main");
        assertTrue(main.containsAll(List.of("testmod:copper_ingot", "testmod:marker")) && !main.contains("testmod:coin"), main.toString());
    }

    static List<String> contents(String id) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.parse(id));
        // Contents must be built before getDisplayItems is read: default feature flags, no
        // operator items, the server's registries.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, false, game.server().registryAccess()));
        return tab.getDisplayItems().stream().map(ItemStack::getItem).map(BuiltInRegistries.ITEM::getKey).map(String::valueOf).toList();
    }

    @Test
    void j6DefinitionRegistries() {
        TestGame.registered(registry(EVENT_CALLBACK_KEY), "mmdlib:crackhammer_crush", "mmdlib:open_menu");
        TestGame.registered(registry(MATERIALS_KEY), "testmod:copper");
        TestGame.registered(registry(ITEMS_KEY), "testmod:copper_ingot", "testmod:coin");
        TestGame.registered(registry(BLOCKS_KEY), "testmod:copper_block", "testmod:marker");
        TestGame.registered(registry(FLUIDS_KEY), "testmod:copper_molten", "testmod:goo");
        TestGame.registered(registry(ENTITIES_KEY), "testmod:copper_arrow");
        // 8.0 is the hardness 8 written in copper.json.
        assertEquals(8.0, registry(MATERIALS_KEY).get(ResourceLocation.parse("testmod:copper")).properties().hardness());
    }

    @Test
    void j12UpgradeItemsAndFluidBottle() {
        TestGame.registered(BuiltInRegistries.ITEM, "mmdlib:gearbox_upgrade", "mmdlib:capacitor_upgrade", "mmdlib:range_upgrade");
        // The bottle fills from a tank through its fluid capability, keeps a quarter bucket in its component, holds one fluid
        var goo = BuiltInRegistries.FLUID.get(ResourceLocation.parse("testmod:goo"));
        var tank = new FluidTank(1000);
        tank.fill(new FluidStack(goo, 1000), IFluidHandler.FluidAction.EXECUTE);
        var bottle = new ItemStack(FluidBottles.BOTTLE.get());
        var handler = bottle.getCapability(Capabilities.FluidHandler.ITEM);
        // 1000 mB is offered but the bottle takes only 250, leaving 750 in the tank.
        assertEquals(250, FluidUtil.tryFluidTransfer(handler, tank, 1000, true).getAmount());
        assertEquals(250, bottle.get(FluidBottles.CONTENT.get()).copy().getAmount());
        assertEquals(750, tank.getFluidAmount());
        // After draining 100 the bottle still holds 150 of goo, so a different fluid is refused
        // and nothing is filled.
        handler.drain(100, IFluidHandler.FluidAction.EXECUTE);
        assertEquals(0, handler.fill(new FluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse("testmod:copper_molten")), 100), IFluidHandler.FluidAction.EXECUTE));
    }

    @SuppressWarnings("unchecked")
    static <T> Registry<T> registry(net.minecraft.resources.ResourceKey<Registry<T>> key) {
        // Unchecked: the registry found under the key's location is assumed to hold T.
        return (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
    }
}
