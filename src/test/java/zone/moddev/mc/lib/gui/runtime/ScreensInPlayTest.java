/*
 * Starts one game with a generated mod, screenmod, whose two machines carry embedded screens, the
 * grinder's extending an abstract standalone screen. The tests open these by a real right-click
 * and drive them with renders, mouse clicks, key presses and menu messages. Client input reaches
 * the server only through packets, so each check of server state follows tick(). All tests share
 * the static game and level and place their machines at different positions. The mod's Handlers
 * class counts its calls in system properties, which handled reads back, so those counts persist
 * across tests.
 */
package zone.moddev.mc.lib.gui.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zone.moddev.mc.lib.TestGame;
import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.redstone.RedstoneControl;
import zone.moddev.mc.lib.common.loading.DefinitionLoader;
import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.Screens;
import zone.moddev.mc.lib.gui.client.ElementRenderers;
import zone.moddev.mc.lib.gui.client.MachineScreen;
import zone.moddev.mc.lib.gui.client.PopoutRenderer;
import zone.moddev.mc.lib.gui.client.StatsDrawer;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.load.ScreenException;
import zone.moddev.mc.lib.gui.load.ScreenLoader;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.component.BuiltinMenuComponents;
import zone.moddev.mc.lib.machine.neoforge.DefinedMachineEntity;

/** Jobs J19-J22 from one start: a machine with an embedded screen extending a standalone one, opened by right-click. */
class ScreensInPlayTest {
    /**
     * Shared by the game start and by handlersMustBeOfTheirEvent, which writes its own screen
     * under handlers/.
     */
    @TempDir static Path dir;
    /**
     * Started once in start and used by every test.
     */
    static Launcher.Handle game;

    @BeforeAll
    static void start() throws IOException {
        // The dial widget type and an empty renderer go into the global registries before
        // TestGame.start loads the lab machine, whose screen has a custom element of this type.
        var dial = ResourceLocation.parse("screenmod:dial");
        zone.moddev.mc.lib.gui.WidgetTypes.GLOBAL.register(dial, new zone.moddev.mc.lib.gui.WidgetType(java.util.Set.of(), element -> {}));
        zone.moddev.mc.lib.gui.client.WidgetRenderers.GLOBAL.register(dial, context -> {});
        // Arguments after the mod id alternate file paths and contents. Handlers.count stores "1"
        // in a screenmod.<what> system property on the first call and adds one on each later call.
        // level returns the machine's x plus 7, so a grinder at x = 5 shows 12. Lab's
        // screenmod:cycle action flips its mode variable, which starts at 0, between 0 and 1 by 1
        // - mode. The grinder's go button names the click and hover handlers registered in
        // screens.json.
        game = TestGame.start(dir, "screenmod",
                "screenmod/Handlers.java", """
                package screenmod;
                public final class Handlers {
                    public static void go(zone.moddev.mc.lib.gui.runtime.ScreenClick click) { count("go:" + click.button() + ":" + click.shift()); }
                    public static void hover(zone.moddev.mc.lib.gui.runtime.ScreenHover hover) { count("hover:" + hover.entered()); }
                    public static int level(net.minecraft.world.level.block.entity.BlockEntity machine) { return machine.getBlockPos().getX() + 7; }
                    static void count(String what) { System.getProperties().merge("screenmod." + what, "1", (a, b) -> String.valueOf(Integer.parseInt((String) a) + 1)); }
                }
                """,
                "screenmod/Lab.java", """
                package screenmod;
                import zone.moddev.mc.lib.machine.feature.*;
                import zone.moddev.mc.lib.api.entity.EntitySnapshot;
                /** A processor with a cycled mode, an entity portrait and no working area. */
                public class Lab extends StoredProcessor implements WorkingArea.Provider {
                    private final ProcessorState.Key<Integer> mode = variables.define("mode", com.mojang.serialization.Codec.INT, 0);
                    private final ProcessorState.Key<EntitySnapshot> entity = variables.value("entity", EntitySnapshot.CODEC, EntitySnapshot.EMPTY, s -> s).synced().define();
                    @Override public boolean canStart(ProcessorState variables, ProcessorMachine machine) { return false; }
                    @Override public ProcessState process(ProcessorState variables, ProcessorMachine machine, int ticks) { return ProcessState.IDLE; }
                    @Override public java.util.Map<net.minecraft.resources.ResourceLocation, ProcessorAction> actions() {
                        return java.util.Map.of(net.minecraft.resources.ResourceLocation.parse("screenmod:cycle"), new ProcessorAction((state, context) -> true,
                                (state, context) -> { state.set(mode, 1 - state.get(mode)); return ProcessorAction.Result.success(); }));
                    }
                    @Override public WorkingArea baseWorkingArea() { return null; }
                    @Override public WorkingArea workingArea() { return null; }
                }
                """,
                "mmdlib/material/zinc.json", "{\"hardness\": 5, \"strength\": 5, \"items\": \"ingot\"}",
                "data/screenmod/recipe/redstone_labbing.json", """
                {"type": "screenmod:labbing", "inputs": {"input": [{"items": {"item": "minecraft:redstone"}}]},
                 "outputs": {"output": [{"item": {"id": "minecraft:bucket"}}]}, "time": 100}
                """,
                // Every built-in tag, on a machine with a selectable recipe, a custom processor, ghost slots and upgrade sockets
                "mmdlib/machine/lab.xml", """
                <machine xmlns="https://moddev.zone/mmdlib/screen" name="Lab" redstone="true">
                  <recipe-type id="screenmod:labbing" name="Labbing"/>
                  <processor id="main" recipe-type="screenmod:labbing" default-recipe="screenmod:redstone_labbing"/>
                  <processor id="lab" class="screenmod.Lab"/>
                  <storage>
                    <items>
                      <slots id="input" count="1" mode="input"/>
                      <slots id="output" count="1" role="output" mode="output"/>
                      <slots id="gearbox" role="manual" mode="disabled" automation="false"/>
                      <slots id="capacitor" role="manual" mode="disabled" automation="false"/>
                    </items>
                    <fluids><tank id="water" capacity="4000" mode="input"/></fluids>
                    <energy capacity="8000" input="100" output="0"/>
                    <ghost id="filter" count="2"/>
                  </storage>
                  <feature type="mmdlib:upgrades"><option name="gearbox-slot" value="gearbox"/><option name="capacitor-slot" value="capacitor"/></feature>
                  <feature type="mmdlib:side_config"/>
                  <feature type="mmdlib:stats"/>
                  <feature type="mmdlib:backpack"/>
                  <screen title="screen.screenmod.lab" title-fallback="Lab">
                    <inventory-controls>
                      <processor-button id="pause" processor-key="main"/>
                      <working-area-button id="area" processor-key="lab"/>
                      <cycle-button id="cycle" variable="$processors.lab.mode" tooltip="screen.screenmod.cycle" tooltip-fallback="Cycles">
                        <cycle-mode value="0" icon="screenmod:off" label="screen.screenmod.off" label-fallback="Off" action="screenmod:cycle"/>
                        <cycle-mode value="1" icon="screenmod:on" label="screen.screenmod.on" label-fallback="On" action="screenmod:cycle"/>
                      </cycle-button>
                    </inventory-controls>
                    <vbox spacing="2">
                      <hbox spacing="2">
                        <inventory storage="input" columns="1"><slot id="in" index="0"/></inventory>
                        <recipe-selector id="recipe" processor-key="main"/>
                        <progress id="work" processor-key="main" value="#getProgress(0)" max="#getTime(0)"/>
                        <inventory storage="output" columns="1"><item-slot id="out" index="0"/></inventory>
                        <inventory storage="filter" columns="2"><ghost-slot id="ghost" index="0"/><ghost-slot id="ghost2" index="1"/></inventory>
                        <fluid-tank id="water" tank="0" length="30"/>
                        <gauge id="gauge" length="20" color="#FF0000" value="#getProgress(0)" max="#getTime(0)"/>
                        <meter id="meter" length="20" thickness="4" color="#00FF00" value="#getProgress(0)" max="#getTime(0)"/>
                        <energy-gauge id="power" length="20"/>
                      </hbox>
                      <hbox spacing="2">
                        <spacer/>
                        <animated-sprite id="spin" frames="screenmod:a screenmod:b" ticks-per-frame="2" loop="true" width="8" height="8"/>
                        <progress-sprite id="bar" background="screenmod:bg" foreground="screenmod:fg" width="16" height="4" value="#getProgress(0)" max="#getTime(0)"/>
                        <coloured-group color="#FF336699"><sprite id="logo" sprite="screenmod:logo" width="8" height="8"/></coloured-group>
                        <custom id="dial" type="screenmod:dial" width="10" height="10"><property name="style" value="round"/></custom>
                        <entity-portrait id="portrait" variable="$processors.lab.entity" width="16" height="16" empty-text="screen.screenmod.none" empty-text-fallback="None"/>
                      </hbox>
                      <group label="screen.screenmod.options" label-fallback="Options"><hbox spacing="2">
                        <checkbox id="check" text="screen.screenmod.check" text-fallback="Check" value="#getPaused"/>
                        <radio-group id="radios" value="#getProgress(0)"><radio text="screen.screenmod.a" text-fallback="A"/><radio text="screen.screenmod.b" text-fallback="B"/></radio-group>
                        <button id="show" text="screen.screenmod.show" text-fallback="Show" tooltip="screen.screenmod.show" tooltip-fallback="Shows" shows="pages:second"/>
                        <context id="pages"><view id="first" title="screen.screenmod.first" title-fallback="First"><label text="screen.screenmod.one" text-fallback="One"/></view>
                          <view id="second"><label text="screen.screenmod.two" text-fallback="Two"/></view></context>
                        <side-config id="sides" groups="in water"/>
                      </hbox></group>
                      <player-inventory/>
                      <hbox><player-armour/><player-offhand/></hbox>
                    </vbox>
                    <upgrades-drawer id="upgrades"><machine-upgrades/></upgrades-drawer>
                    <side-tab id="extra" edge="left"><label text="screen.screenmod.extra" text-fallback="Extra"/></side-tab>
                    <popout id="hint" kind="warning" value="#getWarnings" text="screen.screenmod.hint" text-fallback="Mind"/>
                  </screen>
                </machine>
                """,
                "mmdlib/extension/screens.json", """
                {"events": [{"type": "gui-click", "handler": "screenmod.Handlers#go", "id": "screenmod:go"},
                            {"type": "gui-hover", "handler": "screenmod.Handlers#hover", "id": "screenmod:hover"}]}
                """,
                "data/screenmod/recipe/redstone_grinding.json", """
                {"type": "screenmod:grinding", "inputs": {"input": [{"items": {"item": "minecraft:redstone"}}]},
                 "outputs": {"output": [{"item": {"id": "minecraft:bucket"}}]}, "time": 100}
                """,
                "mmdlib/screen/base/framed.xml", """
                <screen xmlns="https://moddev.zone/mmdlib/screen" abstract="true" block-entity="zone.moddev.mc.lib.machine.neoforge.DefinedMachineEntity">
                  <vbox spacing="2"><label id="heading" text="screen.screenmod.heading" text-fallback="Heading"/><placeholder name="body" required="true"/></vbox>
                  <popout id="note" kind="info" text="screen.screenmod.note" text-fallback="Careful"/>
                  <popout id="warn" kind="warning" value="#getWarnings"/>
                </screen>
                """,
                "mmdlib/machine/grinder.xml", """
                <machine xmlns="https://moddev.zone/mmdlib/screen" name="Grinder" hardness="3" redstone="true">
                  <recipe-type id="screenmod:grinding" name="Grinding"/>
                  <processor id="main" recipe-type="screenmod:grinding"/>
                  <storage>
                    <items>
                      <slots id="input" count="2" mode="input"/>
                      <slots id="output" count="1" role="output" mode="output"/>
                    </items>
                    <fluids><tank id="water" capacity="4000" mode="input"/></fluids>
                    <energy capacity="10000" input="100" output="0"/>
                  </storage>
                  <feature type="mmdlib:side_config"/>
                  <feature type="mmdlib:redstone"/>
                  <feature type="mmdlib:stats"/>
                  <feature type="mmdlib:backpack"/>
                  <screen title="screen.screenmod.grinder" extends="screenmod:base/framed">
                    <fill name="body"><hbox>
                      <placeholder name="machine" generator="mmdlib:processing"/>
                      <vbox>
                        <button id="go" text="screen.screenmod.go" text-fallback="Go" tooltip="screen.screenmod.go.tip" tooltip-fallback="Starts" on-click="screenmod:go" on-hover="screenmod:hover"/>
                        <energy-gauge id="power" length="20"/>
                        <gauge id="level" length="20" color="#FF0000" value="screenmod.Handlers#level" max="#getTime(0)"/>
                      </vbox>
                      <group label="screen.screenmod.extras" label-fallback="Extras"><vbox>
                        <fluid-tank id="water" tank="0" length="30"/>
                        <sprite id="logo" sprite="screenmod:logo" width="8" height="8"/>
                      </vbox></group>
                    </hbox></fill>
                  </screen>
                </machine>
                """);
        // Fixes the client's scaled GUI size at 640 by 480, so layouts and the click coordinates
        // computed from them are the same in every test.
        Minecraft.getInstance().getWindow().setGuiScaledSize(640, 480);
    }

    /** Places a grinder, right-clicks it through the game mode, and lets the open-screen packet reach the client. */
    static MachineScreen open(BlockPos pos) throws Exception {
        // Opens a grinder, the machine most tests use.
        return open(pos, "screenmod:grinder");
    }

    static MachineScreen open(BlockPos pos, String machine) throws Exception {
        // Flag 3 updates neighbours and sends the change to clients.
        game.level().setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.parse(machine)).defaultBlockState(), 3);
        tick();
        // An empty main hand uses the block at its centre on the top face; the machine must
        // consume the use.
        assertEquals(InteractionResult.CONSUME, game.player().gameMode.useItemOn(game.player(), game.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), Direction.UP, pos, false)));
        // The second tick delivers the open-screen packet, after which the client's current screen
        // must be a machine screen.
        tick();
        return assertInstanceOf(MachineScreen.class, Minecraft.getInstance().screen);
    }

    static void tick() {
        // Runs one server tick with a supplier that always answers true. Client packets take
        // effect on the server only across such a tick, which is why tests tick after each input
        // before checking server state.
        game.server().tickServer(() -> true);
    }

    static Element element(MachineScreen screen, String id) {
        // Looks the id up in the client menu's bound screen and throws if no element has it.
        return screen.getMenu().bound.screen().find(id).orElseThrow();
    }

    /** A mouse click in the middle of the element (or at the given offset below its top), as the player makes it. */
    static boolean click(MachineScreen screen, String id, int dy, int button) {
        // The x is the element's horizontal centre and dy is measured from its top, so callers
        // pick a row within tall elements such as the side config.
        Rect bounds = screen.bounds(element(screen, id));
        // Renders a frame with the mouse at the click point before the click, as the game would.
        screen.render(graphics(), bounds.x() + bounds.width() / 2, bounds.y() + dy, 0);
        return screen.mouseClicked(bounds.x() + bounds.width() / 2, bounds.y() + dy, button);
    }

    static String handled(String what) {
        // "0" means the handler has not run yet, since Handlers.count creates the property only on
        // the first call.
        return System.getProperty("screenmod." + what, "0");
    }

    @Test
    void j19EmbeddedScreenExtendsAndBinds() throws Exception {
        // The block entity type registered as screenmod:grinder is mapped back to its key, which
        // Screens.get uses for embedded screens.
        var type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse("screenmod:grinder")));
        var bound = Screens.get(type).orElseThrow();
        assertEquals(DefinedMachineEntity.class, bound.blockEntityClass());
        // The base's label and popout, the fill's button, and the processing generator's slots and progress
        for (String id : List.of("heading", "note", "go", "power", "slot_0", "slot_2", "generated_progress")) assertTrue(bound.screen().find(id).isPresent(), id);
        // The abstract base is used only through extends and is not a screen of its own.
        assertTrue(Screens.get(ResourceLocation.parse("screenmod:base/framed")).isEmpty());
        // A static getter of the mod's own class, bound in the embedded screen: its value reaches the client
        MachineScreen screen = open(new BlockPos(5, 0, 0));
        // The grinder sits at x = 5, so Handlers.level returns 5 + 7 = 12; false asks for the
        // value, not the maximum.
        assertEquals(12, ((Number) screen.getMenu().value(element(screen, "level"), false)).intValue());
        String output = TestGame.failedStart(TestGame.writeMod(dir, "badscreen", "mmdlib/machine/press.xml",
                "<machine xmlns=\"https://moddev.zone/mmdlib/screen\" name=\"Press\">\n<screen title=\"t\">\n"
                        + "  <button id=\"b\" text=\"t\"/>\n</screen>\n</machine>\n"));
        assertTrue(output.contains("press.xml:3: <button> needs a tooltip"), output);
    }

    @Test
    void j20MenuSlotsValuesAndActions() throws Exception {
        BlockPos pos = new BlockPos(1, 0, 0);
        MachineScreen screen = open(pos);
        // The server menu is the player's open container; the client menu must be the client
        // player's, with the same container id, bound to a client-side block entity.
        var server = assertInstanceOf(MachineMenu.class, game.player().containerMenu);
        MachineMenu client = screen.getMenu();
        assertSame(client, Minecraft.getInstance().player.containerMenu);
        assertEquals(server.containerId, client.containerId);
        assertTrue(client.blockEntity.getLevel().isClientSide());
        // Shift-click from the player's inventory fills the input group first, never the output
        game.player().getInventory().setItem(0, new ItemStack(Items.REDSTONE, 5));
        // Finds the menu slot that shows hotbar slot 0 of the player's inventory.
        int hotbar = server.slots.stream().filter(slot -> slot.container == game.player().getInventory() && slot.getContainerSlot() == 0).findFirst().orElseThrow().index;
        // QUICK_MOVE is a shift-click; the five redstone must land in slot_0, the first input,
        // while slot_2, the output, stays empty.
        server.clicked(hotbar, 0, ClickType.QUICK_MOVE, game.player());
        assertEquals(5, server.slot((SlotElement) element(screen, "slot_0")).getItem().getCount());
        assertTrue(server.slot((SlotElement) element(screen, "slot_2")).getItem().isEmpty());
        // Server values reach the client each tick
        game.level().getCapability(Capabilities.EnergyStorage.BLOCK, pos, null).receiveEnergy(100, false);
        tick();
        // false reads the stored 100 and true the maximum, the grinder's 10000 capacity.
        assertEquals(100, ((Number) client.value(element(screen, "power"), false)).intValue());
        assertEquals(10000, ((Number) client.value(element(screen, "power"), true)).intValue());
        // The stack moved on the server is now mirrored in the client's slot.
        assertEquals(5, client.slot((SlotElement) element(screen, "slot_0")).getItem().getCount());
        // A click on the button runs its gui-click handler on the server; hovering runs the gui-hover handler on the client
        Rect go = screen.bounds(element(screen, "go"));
        // Rendering with the mouse over the button runs the hover handler on the client at once.
        screen.render(graphics(), go.x() + 2, go.y() + 2, 0);
        assertEquals("1", handled("hover:true"));
        assertTrue(screen.mouseClicked(go.x() + 2, go.y() + 2, 0));
        // The click has only sent a packet, so the click handler has not run yet; button 0 without
        // shift gives go:0:false.
        assertEquals("0", handled("go:0:false"));
        tick();
        assertEquals("1", handled("go:0:false"));
    }

    @Test
    void j20WidgetActionsFromTheClientRunOnTheServer() throws Exception {
        BlockPos pos = new BlockPos(3, 0, 3);
        // The lab machine, with a selectable recipe, ghost slots and upgrade sockets.
        MachineScreen screen = open(pos, "screenmod:lab");
        var server = (MachineMenu) game.player().containerMenu;
        var features = ((DefinedMachineEntity) server.blockEntity).screenFeatures();
        var main = features.processor("main").orElseThrow();
        // The cycle button runs the processor's next-mode action; the processor button pauses; neither runs before the packet arrives
        assertTrue(click(screen, "cycle", 9, 0));
        assertTrue(click(screen, "pause", 4, 0));
        // Not paused yet, because the client has only sent its packets.
        assertFalse(main.paused());
        tick();
        // mode started at 0, and the action sets it to 1 - 0 = 1.
        assertEquals(1, features.findProcessor("lab").orElseThrow().variable("mode"));
        assertTrue(main.paused());
        // The recipe selector: a right-click clears the choice, a click with a carried bucket picks the recipe making it
        assertTrue(click(screen, "recipe", 9, 1));
        tick();
        assertTrue(main.selectedRecipe().isEmpty());
        // With nothing carried a click opens the browser, which lists the recipes
        assertTrue(click(screen, "recipe", 9, 0));
        tick();
        var view = screen.getMenu().elementStates().get(element(screen, "recipe"), zone.moddev.mc.lib.gui.model.elements.RecipeSelectorElement.VIEW);
        // The view holds a rows list of compound tags (type 10); its first row is the only labbing
        // recipe the mod has.
        assertEquals("screenmod:redstone_labbing", view.getList("rows", 10).getCompound(0).getString("id"));
        // Carrying a bucket, that recipe's output, makes the next click on the selector pick it.
        server.setCarried(new ItemStack(Items.BUCKET));
        tick();
        assertTrue(click(screen, "recipe", 9, 0));
        tick();
        assertEquals(ResourceLocation.parse("screenmod:redstone_labbing"), main.selectedRecipe().orElseThrow());
        // A ghost slot takes a copy of the carried stack as its selection
        assertTrue(click(screen, "ghost", 9, 0));
        tick();
        // The selection is read from the client menu's slot after the tick.
        assertEquals(Items.BUCKET, screen.getMenu().slot((SlotElement) element(screen, "ghost")).getItem().getItem());
        // A ghost slot keeps a copy, so the carried bucket stays with a count of 1.
        assertEquals(1, server.getCarried().getCount());
        // The side config's header picks its second group, the water tank's; a click on its front face cycles that face
        var automation = ((DefinedMachineEntity) server.blockEntity).resources.automation();
        // The water group's side modes, read before the clicks so the front face can be compared
        // afterwards.
        var waterSides = automation.group(automation.index("water")).sides();
        IoMode front = waterSides.get(zone.moddev.mc.lib.api.capabilities.RelativeFace.FRONT);
        assertTrue(click(screen, "sides", 5, 0));
        tick();
        assertTrue(click(screen, "sides", 50, 0));
        tick();
        assertNotEquals(front, waterSides.get(zone.moddev.mc.lib.api.capabilities.RelativeFace.FRONT));
        // The drain button under a filled tank toggles draining, and the setting comes back to the client
        var tank = (zone.moddev.mc.lib.gui.model.elements.FluidTankElement) element(screen, "water");
        // Puts one bucket's worth, 1000, into the tank through the block's fluid capability.
        game.level().getCapability(Capabilities.FluidHandler.BLOCK, pos, null).fill(
                new net.neoforged.neoforge.fluids.FluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse("screenmod:zinc_molten")), 1000), net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        tick();
        // A right-click with the carried bucket fills it from the tank, a left-click empties it back
        var handler = game.level().getCapability(Capabilities.FluidHandler.BLOCK, pos, null);
        assertTrue(click(screen, "water", 4, 1));
        tick();
        // The carried bucket is now that fluid's bucket and the tank is empty.
        assertEquals(BuiltInRegistries.FLUID.get(ResourceLocation.parse("screenmod:zinc_molten")).getBucket(), server.getCarried().getItem());
        assertEquals(0, handler.getFluidInTank(0).getAmount());
        assertTrue(click(screen, "water", 4, 0));
        tick();
        assertEquals(Items.BUCKET, server.getCarried().getItem());
        assertEquals(1000, handler.getFluidInTank(0).getAmount());
        // The drain state before the click, read from the client's element states.
        boolean drain = tank.drainOpen(screen.getMenu().elementStates());
        // The click lands 4 pixels below the tank's bottom edge, where its drain button is.
        assertTrue(click(screen, "water", screen.bounds(tank).height() + 4, 0));
        tick();
        // Two ticks pass before the client's state is compared.
        tick();
        assertNotEquals(drain, tank.drainOpen(screen.getMenu().elementStates()));
        // The upgrades drawer opens from its tab; a capacitor placed in its socket by a slot click raises the energy capacity
        var upgrades = screen.drawers().entries().stream().filter(drawer -> drawer.id().equals("upgrades")).findFirst().orElseThrow();
        Rect tab = upgrades.tabBounds();
        // Clicking the tab's centre opens the drawer so the capacitor socket inside it can be
        // clicked.
        assertTrue(screen.mouseClicked(tab.x() + tab.width() / 2, tab.y() + tab.height() / 2, 0));
        tick();
        // Two capacitor upgrades, carried on the server.
        server.setCarried(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("mmdlib:capacitor_upgrade")), 2));
        tick();
        int capacity = game.level().getCapability(Capabilities.EnergyStorage.BLOCK, pos, null).getMaxEnergyStored();
        assertTrue(click(screen, "capacitor", 9, 0));
        tick();
        // Both upgrades land in the socket, and the energy capacity must exceed the value read
        // before the click.
        assertEquals(2, server.slot((SlotElement) element(screen, "capacitor")).getItem().getCount());
        assertTrue(game.level().getCapability(Capabilities.EnergyStorage.BLOCK, pos, null).getMaxEnergyStored() > capacity);
    }

    @Test
    void j21DrawersChangeTheMachineOnTheServer() throws Exception {
        MachineScreen screen = open(new BlockPos(0, 0, 1));
        var server = (MachineMenu) game.player().containerMenu;
        // The client and server halves of the same menu's automation component.
        var sides = screen.getMenu().components().get(BuiltinMenuComponents.AUTOMATION);
        var serverSides = server.components().get(BuiltinMenuComponents.AUTOMATION);
        IoMode before = serverSides.mode(0, 0);
        // A select message for index 0 opens the component on the server.
        assertTrue(sides.send("select", 0, -1, "", 0, ""));
        tick();
        assertTrue(serverSides.open());
        // The face message carries the current mode's name and "forward"; mode(0, 0) must no
        // longer equal the mode read before.
        assertTrue(sides.send("face", 0, -1, before.name(), 0, "forward"));
        tick();
        assertNotEquals(before, serverSides.mode(0, 0));
        var redstone = screen.getMenu().components().get(BuiltinMenuComponents.REDSTONE);
        // Each redstone message is applied by a tick before the next is sent, so they run in
        // order: toggle, select face 2, then set face 2's mode to 1.
        for (int[] action : new int[][] {{RedstoneMenu.TOGGLE, 0, 0}, {RedstoneMenu.SELECT, 2, 0}, {RedstoneMenu.MODE, 2, 1}}) {
            assertTrue(redstone.send(action[0], action[1], 0, action[2]));
            tick();
        }
        // Mode 1 on face 2 is READ.
        assertEquals(RedstoneControl.Mode.READ, ((DefinedMachineEntity) server.blockEntity).screenRedstone().mode(2));
        // Reading face 2 with the range turned outside pauses the machine: its warning reaches the popout, which opens from its tab
        assertEquals(List.of(), screen.getMenu().value(element(screen, "warn"), false));
        assertTrue(redstone.send(RedstoneMenu.OUTSIDE, 2, 0, 1));
        tick();
        // Two ticks: the machine pauses and its warning value reaches the client.
        tick();
        assertTrue(((DefinedMachineEntity) server.blockEntity).screenRedstone().paused());
        assertTrue(screen.getMenu().value(element(screen, "warn"), false).toString().contains("redstone_waiting"));
        // The drawer id joins popout, id and the popout's element id, warn, which comes from the
        // base framed screen.
        var warn = screen.drawers().entries().stream().filter(drawer -> drawer.id().equals("popout:id:warn")).findFirst().orElseThrow();
        Rect tab = warn.tabBounds();
        assertTrue(screen.mouseClicked(tab.x() + tab.width() / 2, tab.y() + tab.height() / 2, 0));
        assertTrue(warn.open());
        // The open popout shows at least one line.
        assertFalse(warn.presentation(PopoutRenderer.Presentation.class).orElseThrow().lines().isEmpty());
        // The server samples the energy received into the stats pages; the stats drawer's unit button cycles the pages
        var stats = screen.getMenu().components().get(BuiltinMenuComponents.STATS);
        java.util.function.Supplier<String> received = () -> stats.pages().getFirst().lines().get(1).getString();
        assertTrue(received.get().contains("—"), received.get());
        game.level().getCapability(Capabilities.EnergyStorage.BLOCK, new BlockPos(0, 0, 1), null).receiveEnergy(100, false);
        // 21 ticks give the server time to sample the received 100.
        for (int i = 0; i < 21; i++) tick();
        assertFalse(received.get().contains("—"), received.get());
        var drawer = (StatsDrawer) screen.drawers().entries().stream().filter(StatsDrawer.class::isInstance).findFirst().orElseThrow();
        tab = drawer.tabBounds();
        assertTrue(screen.mouseClicked(tab.x() + tab.width() / 2, tab.y() + tab.height() / 2, 0));
        // The stats drawer opens on the mmdlib:tick page.
        assertEquals(ResourceLocation.parse("mmdlib:tick"), drawer.selectedPage().orElseThrow());
        // Exclusion rectangle 1 is the drawer's body; a click 10 pixels in from its right edge and
        // 8 below its top hits the unit button, moving to mmdlib:second.
        Rect body = drawer.exclusions().get(1);
        assertTrue(screen.mouseClicked(body.right() - 10, body.y() + 8, 0));
        assertEquals(ResourceLocation.parse("mmdlib:second"), drawer.selectedPage().orElseThrow());
    }

    @Test
    void j22ScreenLaysOutRendersAndRoutesInput() throws Exception {
        MachineScreen screen = open(new BlockPos(-1, 0, 0));
        // Font measures the label's fallback text, so the client layout is the text's width
        assertEquals(Minecraft.getInstance().font.width("Heading"), screen.bounds(element(screen, "heading")).width());
        // Draws every element once with the mouse just inside its top-left corner and a partial
        // tick of 0.5.
        for (Element element : screen.getMenu().elements) {
            Rect bounds = screen.bounds(element);
            screen.render(graphics(), bounds.x() + 1, bounds.y() + 1, 0.5F);
        }
        Rect go = screen.bounds(element(screen, "go"));
        // The tooltip is the fallback text, Starts.
        assertEquals(List.of("Starts"), screen.tooltipLines(element(screen, "go"), go.x() + 1, go.y() + 1).stream().map(Component::getString).toList());
        // 256 is the GLFW key code for Escape; the client closes the screen at once.
        assertTrue(screen.keyPressed(256, 0, 0));
        assertNull(Minecraft.getInstance().screen);
        tick();
        // After a tick the server has closed the menu too, leaving the player's own inventory
        // menu.
        assertSame(game.player().inventoryMenu, game.player().containerMenu);
    }

    @Test
    void j22EveryBuiltinTagLaysOutRendersAndEveryDrawerTabOpens() throws Exception {
        MachineScreen screen = open(new BlockPos(-3, 0, 3), "screenmod:lab");
        var elements = screen.getMenu().elements;
        // Reflects over BuiltinElements' public fields. Each ElementType among them, except
        // FILTER_ ones and the six names listed, must have at least one instance in the lab's
        // screen.
        for (var field : zone.moddev.mc.lib.gui.load.BuiltinElements.class.getFields()) {
            if (!(field.get(null) instanceof zone.moddev.mc.lib.gui.ElementType<?> type) || field.getName().startsWith("FILTER_")
                    || List.of("GAUGE", "BUTTON_CONTROL", "NAVIGABLE", "PLAYER_SLOTS", "CONTAINER_INVENTORY", "CONTAINER_SLOT").contains(field.getName())) continue;
            assertTrue(elements.stream().anyMatch(type.type()::isInstance), field.getName());
        }
        // Checks the lab's bound screen against the global element renderers.
        ElementRenderers.GLOBAL.validate(screen.getMenu().bound.screen());
        // The processor button's tooltip and its action, from MMDLib's own lang file
        Rect pause = screen.bounds(element(screen, "pause"));
        // Click to pause comes from the library's lang file, since the lab XML gives the pause
        // button no tooltip.
        assertEquals(List.of("Click to pause"), screen.tooltipLines(element(screen, "pause"), pause.x() + 1, pause.y() + 1).stream().map(Component::getString).toList());
        for (Element element : elements) {
            Rect bounds = screen.bounds(element);
            screen.render(graphics(), bounds.x() + 1, bounds.y() + 1, 0.5F);
        }
        // Each available drawer's tab opens it (the container drawer is only there with worn containers)
        for (var drawer : screen.drawers().entries()) {
            // Drawers that report themselves unavailable are skipped.
            if (!drawer.available()) continue;
            Rect tab = drawer.tabBounds();
            assertTrue(screen.mouseClicked(tab.x() + tab.width() / 2, tab.y() + tab.height() / 2, 0), drawer.id());
            // A tick and a render follow the click before the drawer must report open.
            tick();
            screen.render(graphics(), tab.x() + 1, tab.y() + 1, 0);
            assertTrue(drawer.open(), drawer.id());
        }
    }

    @Test
    void elementActionsAreCheckedAndLimitedPerTick() throws Exception {
        MachineScreen screen = open(new BlockPos(0, 0, -1));
        var server = (MachineMenu) game.player().containerMenu;
        // The go button's index in the server menu, which the widget message addresses.
        int go = server.index(element(screen, "go"));
        // A click payload, encoded with the level's registry access.
        byte[] click = ElementActions.CLICK.encode(game.level().registryAccess(), new ElementActions.Click(0, 0, 0));
        // Builds a widget message for the go button from a session and a request number and passes
        // it to the server menu as coming from the player.
        java.util.function.BiFunction<Long, Integer, ScreenNetwork.WidgetResult> send = (session, request) -> server.elementAction(game.player(),
                new ScreenNetwork.Widget(server.containerId, session, go, request, ElementActions.CLICK.id(), click));
        // A session other than the menu's current one is dropped with null.
        assertNull(send.apply(server.sessionId() + 1, 1));
        assertTrue(send.apply(server.sessionId(), 1).accepted());
        // Request 1 sent again is dropped as a replay.
        assertNull(send.apply(server.sessionId(), 1), "a replayed request");
        // Requests 1 to 8 make eight accepted actions in this tick; the ninth gets a result that
        // is not accepted rather than null.
        for (int request = 2; request <= 8; request++) assertTrue(send.apply(server.sessionId(), request).accepted());
        assertFalse(send.apply(server.sessionId(), 9).accepted(), "the ninth action in one tick");
        tick();
        // After a tick the limit allows actions again, and request 10 is accepted.
        assertTrue(send.apply(server.sessionId(), 10).accepted());
        // Out-of-range arguments are refused: an element index of 0x1000 (4096), an Action with 4
        // in its third argument, and a Click with 2 as its first.
        assertThrows(IllegalArgumentException.class, () -> new ScreenNetwork.Widget(0, 0, 0x1000, 1, ElementActions.CLICK.id(), click));
        assertThrows(IllegalArgumentException.class, () -> new ScreenNetwork.Action(0, 1, 4, 0, 0, 0).pack());
        assertThrows(IllegalArgumentException.class, () -> new ElementActions.Click(2, 0, 0));
    }

    @Test
    void handlersMustBeOfTheirEvent() throws Exception {
        Path root = dir.resolve("handlers/mmdlib");
        java.nio.file.Files.createDirectories(root.resolve("screen"));
        java.nio.file.Files.writeString(root.resolve("screen/hovering.xml"), "<screen xmlns=\"https://moddev.zone/mmdlib/screen\" title=\"t\""
                + " block-entity=\"" + DefinedMachineEntity.class.getName() + "\">\n<label text=\"t\" on-hover=\"screenmod:go\"/>\n</screen>\n");
        // Keeps the installed screens so the finally block can restore them for the other tests
        // sharing the game.
        var saved = Screens.all();
        // Replaces the global screens with this one file's screens so validate checks it.
        Screens.install(ScreenLoader.load(List.of(new DefinitionLoader.SourceRoot("handlers", root, getClass().getClassLoader()))));
        try {
            // ScreenRuntime.validate must throw because the handler's event type does not match
            // the attribute naming it.
            var failure = assertThrows(ScreenException.class, ScreenRuntime::validate);
            assertTrue(failure.getMessage().endsWith("hovering.xml:2: screenmod:go must be a gui-hover handler"), failure.getMessage());
        } finally {
            Screens.install(saved);
        }
    }

    static GuiGraphics graphics() {
        // A GuiGraphics over the client's buffer source, for drawing screens outside a game frame.
        return new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
    }
}
