/*
 * Starts one client game with mods named jei and curios beside a test mod. A server config lists
 * only the "back" Curios slot as a container slot. Setup wears a crackhammer holding five tin
 * ingots on the back and another on the belt, gives the player three tin blocks, places the press
 * and opens its screen. The JEI test reads what the plugin registered, then clicks an area, drops
 * a ghost item and moves a recipe's items. The Curios test works the backpack drawer through
 * requests the server handles. Both tests share the started game, player and open screen.
 */
package zone.moddev.mc.lib.client.jei;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.theillusivec4.curios.api.CuriosApi;

import zone.moddev.mc.lib.TestGame;
import zone.moddev.mc.lib.gui.client.MachineScreen;
import zone.moddev.mc.lib.gui.runtime.ContainerDrawerMenu;
import zone.moddev.mc.lib.gui.runtime.EquippedContainers;
import zone.moddev.mc.lib.gui.runtime.MachineMenu;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.runtime.ScreenRuntime;
import zone.moddev.mc.lib.gui.runtime.component.BuiltinMenuComponents;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;

/** Jobs J26 (the stand-in JEI runs MMDLib's plugin) and J27 (worn Curios containers in the drawer), from one start with both loaded. */
class JeiCuriosTest {
    /**
     * One folder for the class; the server config and all three mods are written into it.
     */
    @TempDir static Path dir;
    static Launcher.Handle game;
    /**
     * Where setup places the press and opens its screen; the JEI test reads the press's block
     * entity here.
     */
    static final BlockPos PRESS = new BlockPos(1, 0, 0);

    static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    /**
     * Sums the counts of matching stacks in inventory slots 0 to 35, the hotbar and main storage,
     * leaving out armour and offhand. stack(id, 1) is used only for its item.
     */
    static int count(String id) {
        int count = 0;
        for (int i = 0; i < 36; i++) if (game.player().getInventory().getItem(i).is(stack(id, 1).getItem())) count += game.player().getInventory().getItem(i).getCount();
        return count;
    }

    /**
     * Puts the pack in slot 0 of the named Curios slot and returns the same stack so the caller
     * can reach its item handler. Backpacks keys handlers by stack identity. It throws when the
     * player has no Curios inventory.
     */
    static ItemStack wear(String slot, ItemStack pack) {
        CuriosApi.getCuriosInventory(game.player()).orElseThrow().getCurios().get(slot).getStacks().setStackInSlot(0, pack);
        return pack;
    }

    @BeforeAll
    static void start() throws IOException {
        Files.createDirectories(dir.resolve("serverconfig"));
        // Only "back" is a container slot, so the belt's crackhammer is left out of the drawer.
        Files.writeString(dir.resolve("serverconfig/mmdlib-server.toml"), "[inventory]\ncontainer_slots = [\"back\"]\n");
        // The press takes two tin blocks, a crackhammer in the "mold" ghost slot, 1500 goo and
        // 2000 energy. Over time 50 it makes nine ingots and, at chance 0.25, a tin block.
        // "unshown" needs an item from the tag testmod:none; tin_crushing gives the crushing
        // category a recipe. Backpacks gives each crackhammer a nine-slot item handler, made on
        // first request and keyed by stack identity.
        var mod = TestGame.writeMod(dir, "testmod", "testmod/ExampleMod.java", TestGame.entry("testmod"),
                "mmdlib/material/tin.json", "{\"hardness\": 5, \"strength\": 4, \"items\": \"ingot crackhammer\", \"blocks\": \"block\"}",
                "mmdlib/standalone/fluid/goo.json", "{\"module\": \"mmdlib:molten\"}",
                "mmdlib/machine/press.xml", """
                <machine xmlns="https://moddev.zone/mmdlib/screen" name="Press" hardness="3">
                  <recipe-type id="testmod:pressing" name="Pressing"/>
                  <processor id="main" recipe-type="testmod:pressing"/>
                  <storage>
                    <items><slots id="input" count="1" mode="input"/><slots id="output" count="2" role="output" mode="output"/></items>
                    <fluids><tank id="goo" capacity="4000" mode="input"/></fluids>
                    <ghost id="mold" count="1"/>
                    <energy capacity="10000" input="100" output="0"/>
                  </storage>
                  <feature type="mmdlib:backpack"/>
                  <screen title="screen.testmod.press"><hbox><placeholder name="machine" generator="mmdlib:processing"/></hbox></screen>
                </machine>
                """,
                "data/testmod/recipe/pressing.json", """
                {"type": "testmod:pressing", "time": 50,
                 "inputs": {"input": [{"items": {"item": "testmod:tin_block"}, "count": 2}], "mold": [{"items": {"item": "testmod:tin_crackhammer"}}],
                            "goo": [{"fluids": "testmod:goo", "amount": 1500}], "energy": [{"energy": 2000}]},
                 "outputs": {"output": [{"item": {"id": "testmod:tin_ingot", "count": 9}}, {"item": {"id": "testmod:tin_block"}, "chance": 0.25}]}}
                """,
                "data/testmod/recipe/unshown.json", "{\"type\": \"testmod:pressing\", \"time\": 5, \"inputs\": {\"input\": [{\"items\": {\"tag\": \"testmod:none\"}}]}}",
                "data/testmod/recipe/tin_crushing.json", "{\"type\": \"mmdlib:crushing\", \"ingredient\": {\"item\": \"testmod:tin_block\"}, \"result\": {\"id\": \"testmod:tin_ingot\", \"count\": 2}}",
                "data/testmod/curios/slots/back.json", "{\"size\": 1}",
                "data/testmod/curios/slots/belt.json", "{\"size\": 1}",
                "data/testmod/curios/entities/player.json", "{\"entities\": [\"minecraft:player\"], \"slots\": [\"back\", \"belt\"]}",
                "testmod/Backpacks.java", """
                package testmod;
                /** A backpack mod: a crackhammer holds 9 slots. */
                @net.neoforged.fml.common.EventBusSubscriber(modid = "testmod", bus = net.neoforged.fml.common.EventBusSubscriber.Bus.MOD)
                public class Backpacks {
                    static final java.util.Map<Object, net.neoforged.neoforge.items.ItemStackHandler> HELD = new java.util.IdentityHashMap<>();
                    @net.neoforged.bus.api.SubscribeEvent
                    public static void capabilities(net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) {
                        event.registerItem(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.ITEM,
                                (stack, context) -> HELD.computeIfAbsent(stack, s -> new net.neoforged.neoforge.items.ItemStackHandler(9)),
                                net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse("testmod:tin_crackhammer")));
                    }
                }
                """);
        // JEI and Curios are loaded as mods of those ids.
        game = Launcher.start(Dist.CLIENT, dir, List.of(TestGame.writeMod(dir, "jei"), TestGame.writeMod(dir, "curios"), mod));
        // The back pack gets five tin ingots through its capability; the drawer test later takes
        // and stores exactly these.
        var pack = wear("back", stack("testmod:tin_crackhammer", 1));
        pack.getCapability(Capabilities.ItemHandler.ITEM).insertItem(0, stack("testmod:tin_ingot", 5), false);
        // The belt wears a crackhammer too; the config keeps it out of the drawer.
        wear("belt", stack("testmod:tin_crackhammer", 1));
        // Three blocks: the transfer moves the recipe's two, leaving one.
        game.player().getInventory().add(stack("testmod:tin_block", 3));
        // Flag 3 updates neighbours and sends the block to clients.
        game.level().setBlock(PRESS, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("testmod:press")).defaultBlockState(), 3);
        game.server().tickServer(() -> true);
        // open returns true once the screen is opened for the press's block entity.
        assertTrue(ScreenRuntime.open(game.player(), game.level().getBlockEntity(PRESS)));
        // The tests read the client's screen and menu, so the server ticks once more after
        // opening.
        game.server().tickServer(() -> true);
    }

    @Test
    @SuppressWarnings("unchecked")
    void j26JeiRunsThePlugin() {
        var jei = JeiStarter.get();
        // Exactly two categories, crushing and pressing, in that order.
        assertEquals(List.of("mmdlib:crushing", "testmod:pressing"), jei.categories.keySet().stream().map(type -> type.getUid().toString()).toList());
        var crushing = jei.getRecipeType(ResourceLocation.parse("mmdlib:crushing")).orElseThrow();
        var pressing = jei.getRecipeType(ResourceLocation.parse("testmod:pressing")).orElseThrow();
        // The crackhammer is the crushing category's catalyst; the press block is pressing's.
        assertEquals("[1 testmod:tin_crackhammer]", jei.catalysts.get(crushing).toString());
        assertEquals("[1 testmod:press]", jei.catalysts.get(pressing).toString());
        var crush = jei.layouts.get(jei.recipes.get(crushing).getFirst());
        // The only crushing recipe is tin_crushing, whose output is two tin ingots.
        assertEquals("[2 testmod:tin_ingot]", crush.slots(RecipeIngredientRole.OUTPUT).getFirst().ingredients.toString());

        // Only the recipe whose inputs resolve is shown; its layout: ghost sample, inputs, arrow, outputs, fluids, chance, text.
        var recipe = (RecipeHolder<?>) jei.recipes.get(pressing).getFirst();
        // The recipe type holds two recipes, pressing and unshown, while the next assertion finds
        // only the first in JEI.
        assertEquals(2, ((MachineRecipeType) BuiltInRegistries.RECIPE_TYPE.get(pressing.getUid())).recipes(game.level().getRecipeManager()).size());
        assertEquals(List.of(recipe), jei.recipes.get(pressing));
        var press = jei.layouts.get(recipe);
        // The ghost "mold" slot shows as a render-only sample whose tooltip says it is not
        // consumed.
        var sample = press.slots(RecipeIngredientRole.RENDER_ONLY).getFirst();
        assertEquals(List.of("sample/mold/1", "Not consumed"), List.of(sample.name, sample.tooltip().getFirst()));
        var inputs = press.slots(RecipeIngredientRole.INPUT);
        assertEquals("[2 testmod:tin_block]", inputs.get(0).ingredients.toString());
        assertEquals(1500, ((FluidStack) inputs.get(1).ingredients.getFirst()).getAmount());
        // Input 1 is the goo slot: 1500 mB asked, drawn against a gauge capacity of 2000.
        assertEquals(2000, inputs.get(1).fluidCapacity);
        var outputs = press.slots(RecipeIngredientRole.OUTPUT);
        // Output 1 is the tin block with chance 0.25, shown as "25% chance".
        assertEquals(List.of("25% chance"), outputs.get(1).tooltip());
        // Left to right: sample, first input, arrow, first output.
        assertTrue(sample.x < inputs.getFirst().x && inputs.getFirst().x < press.arrow.x && press.arrow.x < outputs.getFirst().x);
        // Energy 2000 is formatted with grouping, and time 50 ticks at 20 per second gives 2.5 s.
        assertEquals("2,000 FE · 2.5 s", press.texts.getLast().text);

        // The machine screen: extra areas (the backpack drawer's tab), a clickable area opening the category, a ghost drop.
        var screen = (MachineScreen) Minecraft.getInstance().screen;
        // Handlers are looked up by screen class; the casts are unchecked and stand on the
        // plugin's registration.
        var gui = (IGuiContainerHandler<MachineScreen>) jei.containerHandlers.get(MachineScreen.class);
        assertFalse(gui.getGuiExtraAreas(screen).isEmpty());
        // Clicking each area with a null view hands the category to the recorded show list, which
        // must then hold one show of pressing.
        gui.getGuiClickableAreas(screen, 0, 0).forEach(area -> area.onClick(null, jei));
        assertEquals(List.of(List.of(pressing)), jei.shown);
        var hammer = stack("testmod:tin_crackhammer", 1);
        var ghosts = (IGhostIngredientHandler<MachineScreen>) jei.ghostHandlers.get(MachineScreen.class);
        // Wraps the hammer as a typed item stack; the first ghost target is the mold slot, and
        // accepting the hammer there sends it to the server.
        ghosts.getTargetsTyped(screen, new ITypedIngredient<ItemStack>() {
            @Override public IIngredientType<ItemStack> getType() { return VanillaTypes.ITEM_STACK; }
            @Override public ItemStack getIngredient() { return hammer; }
        }, false).getFirst().accept(hammer);
        // One tick lets the server apply the ghost drop before the host is read.
        game.server().tickServer(() -> true);
        var host = (ScreenHost) game.level().getBlockEntity(PRESS);
        // isSameItem compares items only, so the count of the ghost stack does not matter.
        assertTrue(ItemStack.isSameItem(hammer, host.screenGhost("mold", 0)));

        // The universal transfer handler moves the recipe's items from the player's inventory into the input slot.
        var menu = (MachineMenu) game.player().containerMenu;
        var transfer = (IUniversalRecipeTransferHandler<MachineMenu>) jei.transferHandlers.getFirst();
        // maxTransfer false, doTransfer true; a null result means no error was reported.
        assertNull(transfer.transferRecipe(menu, recipe, press, game.player(), false, true));
        // Follows the first recipe item slot to its menu slot, then its element, then its slot; it
        // must hold the recipe's two tin blocks.
        assertEquals(2, menu.slot(menu.slotElement(menu.menuSlot(host.screenRecipeItems(pressing.getUid()).getFirst()))).getItem().getCount());
        // Three blocks before the transfer, minus two moved, leaves one.
        assertEquals(1, count("testmod:tin_block"));
    }

    /**
     * Builds a drawer request for the action with the current page size, sends it if one was made,
     * then ticks so the server handles it and syncs the drawer state.
     */
    static void send(ContainerDrawerMenu drawer, int kind, int argument) {
        drawer.request(kind, argument, drawer.state().pageSize()).ifPresent(PacketDistributor::sendToServer);
        game.server().tickServer(() -> true);
    }

    @Test
    void j27WornContainersInTheDrawer() {
        // Only the configured slot's container is listed (the belt's is not).
        assertEquals(List.of("back:0"), EquippedContainers.find(game.player()).stream().map(EquippedContainers.Source::key).toList());
        // The drawer component of the client player's open machine menu.
        var drawer = ((MachineMenu) Minecraft.getInstance().player.containerMenu).components().get(BuiltinMenuComponents.BACKPACK);
        assertEquals(List.of("back:0"), drawer.state().keys());
        // TOGGLE on entry 0 opens the drawer, which then lists the back pack's contents.
        send(drawer, ContainerDrawerMenu.TOGGLE, 0);
        assertTrue(drawer.state().open());
        assertEquals("5 testmod:tin_ingot", drawer.state().contents().getFirst().toString());
        var ingot = stack("testmod:tin_ingot", 1).getItem();
        // QUICK_TAKE moves entry 0's five ingots into the player's inventory. The count of 5
        // assumes the player held no tin ingots before.
        send(drawer, ContainerDrawerMenu.QUICK_TAKE, 0);
        assertEquals(5, count("testmod:tin_ingot"));
        assertTrue(drawer.state().contents().getFirst().isEmpty());
        int index = 0;
        while (!game.player().getInventory().getItem(index).is(ingot)) index++;
        // QUICK_STORE with that inventory slot moves the ingots back into the pack.
        send(drawer, ContainerDrawerMenu.QUICK_STORE, index);
        assertEquals(0, count("testmod:tin_ingot"));
        assertEquals("5 testmod:tin_ingot", drawer.state().contents().getFirst().toString());
    }
}
