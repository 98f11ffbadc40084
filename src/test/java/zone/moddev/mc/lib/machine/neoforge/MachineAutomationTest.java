/*
 * Runs machine automation checks against one running game that is started once and shared by every
 * test. The @BeforeAll start writes a test mod holding add-on Java sources, machine XML, a zinc
 * material, a recipe, a wrench tag and machine part files. It keeps the launcher handle and server
 * level in static fields that every test reads. Each test places machines at its own coordinates
 * in that one level and drives them through server ticks and the player's game mode. It then
 * checks per-side capabilities, add-on transfers, redstone faces, portable pickup, breaking with
 * recovery capsules, save layout migration and part resolution.
 */
package zone.moddev.mc.lib.machine.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zone.moddev.mc.lib.TestGame;
import zone.moddev.mc.lib.api.automation.AutomationInventory;
import zone.moddev.mc.lib.api.automation.ResourceType;
import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.api.capabilities.ItemStorage;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.api.redstone.RedstoneControl;
import zone.moddev.mc.lib.machine.feature.PortableData;
import zone.moddev.mc.lib.machine.internals.MachineParts;
import zone.moddev.mc.lib.machine.internals.ResolvedPart;

/** Jobs J16-J18: machine automation and redstone, machine items and breaking, machine part files; one host start. */
class MachineAutomationTest {
    /**
     * Screen markup with one placeholder filled by the mmdlib:processing generator; every machine
     * defined in this class ends with it.
     */
    private static final String SCREEN = "<screen title=\"screen.autotest.machine\"><hbox><placeholder name=\"machine\" generator=\"mmdlib:processing\"/></hbox></screen>";
    /**
     * Template whose %d is the tank capacity: 4000 for the vat and 1000 for the small vat. The
     * energy input rate of 100 is why j16 sees a 500 FE offer accepted as 100. The comparator
     * source is the main processor's inactive output, which stays on because the only recipe never
     * starts.
     */
    private static final String VAT = "<machine xmlns=\"https://moddev.zone/mmdlib/screen\" name=\"Vat\" redstone=\"true\">"
            + "<recipe-type id=\"autotest:mixing\"/><processor id=\"main\" recipe-type=\"autotest:mixing\"/>"
            + "<storage><items><slots id=\"input\" mode=\"input\"/><slots id=\"output\" role=\"output\" mode=\"output\"/></items>"
            + "<fluids><tank id=\"tank\" capacity=\"%d\"/></fluids><energy capacity=\"10000\" input=\"100\" output=\"100\"/></storage>"
            + "<feature type=\"mmdlib:redstone\"><option name=\"comparator-source\" value=\"processor/main/inactive\"/></feature>" + SCREEN + "</machine>";
    /**
     * Java source compiled into the test mod. It registers the pusher and wrench items and
     * attaches one AddonSpec to the pusher through the add-on capability. With four items a tick,
     * a six-item output slot empties in two ticks: 4, then 2.
     */
    private static final String ADDONS = """
            package autotest;

            import net.minecraft.core.registries.Registries;
            import net.minecraft.resources.ResourceLocation;
            import net.minecraft.world.item.Item;
            import net.neoforged.bus.api.SubscribeEvent;
            import net.neoforged.fml.common.EventBusSubscriber;
            import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
            import net.neoforged.neoforge.registries.RegisterEvent;
            import zone.moddev.mc.lib.api.automation.*;
            import zone.moddev.mc.lib.api.capabilities.IoMode;

            /** An item output add-on (four items a tick, no energy) and a wrench. */
            @EventBusSubscriber(modid = "autotest", bus = EventBusSubscriber.Bus.MOD)
            public final class Addons {
                static final ResourceLocation PUSHER = ResourceLocation.parse("autotest:pusher");
                static Item pusher;

                @SubscribeEvent
                public static void items(RegisterEvent event) {
                    event.register(Registries.ITEM, helper -> {
                        helper.register(PUSHER, pusher = new Item(new Item.Properties()));
                        helper.register(ResourceLocation.parse("autotest:wrench"), new Item(new Item.Properties()));
                    });
                }

                @SubscribeEvent
                public static void capabilities(RegisterCapabilitiesEvent event) {
                    AddonSpec spec = new AddonSpec(PUSHER, ResourceType.ITEMS, IoMode.OUTPUT, 4, 1, 0, false);
                    event.registerItem(AddonCapabilities.ADDON, (stack, context) -> addon -> spec, pusher);
                }
            }
            """;
    /**
     * Java source for the carrier's processor. canStart always returns false, so the processor
     * never runs, and the "charge" value only travels between item and block through PortableData.
     */
    private static final String CARRIER = """
            package autotest;

            import zone.moddev.mc.lib.machine.feature.*;

            /** A portable processor carrying one number. */
            public class Carrier extends PortableStoredProcessor {
                private final ProcessorState.Key<Integer> charge = variables.integer("charge", 0, 100, 0).portable().define();
                @Override public boolean canStart(ProcessorState state, ProcessorMachine machine) { return false; }
                @Override public ProcessState process(ProcessorState state, ProcessorMachine machine, int ticks) { return ProcessState.IDLE; }
            }
            """;

    @TempDir
    static Path dir;
    /**
     * Handle to the one game started for the whole class; all helpers read it.
     */
    static Launcher.Handle game;
    static ServerLevel level;

    @BeforeAll
    static void start() throws IOException {
        // Arguments alternate path and content. The small vat is derived from the vat template by
        // three replacements. The first renames it. The second adds limit="4" to the only element
        // ending in output"/>, which is the output slot. The third turns the only 1000" match, the
        // tank capacity (the energy's 10000" does not contain it), into an output-role tank. The
        // ingots part file's amount works out to zinc hardness 5 × 2 = 10.0, which j18 expects.
        game = TestGame.start(dir, "autotest",
                "autotest/Addons.java", ADDONS, "autotest/Carrier.java", CARRIER,
                "mmdlib/material/zinc.json", "{\"hardness\": 5, \"strength\": 5, \"items\": \"ingot\"}",
                "mmdlib/machine/vat.xml", VAT.formatted(4000),
                "mmdlib/machine/small_vat.xml", VAT.formatted(1000).replace("Vat", "Small Vat")
                        .replace("output\"/>", "output\" limit=\"4\"/>").replace("1000\"", "1000\" role=\"output\" mode=\"output\""),
                "mmdlib/machine/carrier.xml", "<machine xmlns=\"https://moddev.zone/mmdlib/screen\" name=\"Carrier\" portable=\"true\">"
                        + "<processor id=\"main\" class=\"autotest.Carrier\"/><storage><items><slots id=\"box\"/></items></storage>" + SCREEN + "</machine>",
                // Input slots take only recipe inputs; this recipe wants more zinc than the tests give it, so it never runs.
                "data/autotest/recipe/zinc.json", "{\"type\": \"autotest:mixing\", \"inputs\": {\"input\": [{\"items\": {\"item\": \"autotest:zinc_ingot\"},"
                        + " \"count\": 64}]}, \"outputs\": {\"output\": [{\"item\": {\"id\": \"autotest:zinc_ingot\"}}]}, \"time\": 10}",
                "data/c/tags/item/tools/wrench.json", "{\"values\": [\"autotest:wrench\"]}",
                "data/autotest/mmdlib/machine_part/ingots.json", "{\"part\": \"mmdlib:ingot\", \"socket\": \"core\","
                        + " \"modifiers\": [{\"stat\": \"speed\", \"op\": \"add_value\", \"amount\": \"$material.hardness * 2\"}]}",
                "data/autotest/mmdlib/machine_part/zinc_ingot.json", "{\"item\": \"autotest:zinc_ingot\", \"socket\": \"other\", \"modifiers\": [], \"colour\": 1}");
        level = game.level();
    }

    /**
     * Uses the block's default state, so the machine faces its default way; j16's assertions show
     * that front then means north. The cast assumes the machine block creates a
     * DefinedMachineEntity.
     */
    static DefinedMachineEntity place(String machine, BlockPos pos) {
        level.setBlock(pos, MachineContent.block(ResourceLocation.parse(machine)).defaultBlockState(), Block.UPDATE_ALL);
        return (DefinedMachineEntity) level.getBlockEntity(pos);
    }

    static void tick(int ticks) {
        // The supplier reports time left, so each call runs one full server tick, including block
        // entity ticks.
        for (int i = 0; i < ticks; i++) game.server().tickServer(() -> true);
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    /**
     * Turns a group id from the XML into the index that group() and AutomationInventory.addonSlot
     * take.
     */
    static int group(DefinedMachineEntity machine, String id) {
        return machine.resources.automation().index(id);
    }

    /** Right-clicks the top of the block at {@code pos} with the item, sneaking or not, through the player's game mode. */
    static void use(BlockPos pos, ItemStack held, boolean sneaking) {
        // The stack is put in the hand as is, so whatever the interaction does to it shows in the
        // caller's reference; the capsule checks in j17 rely on that.
        var player = game.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.setShiftKeyDown(sneaking);
        // The hit lands on the centre of the block's top face, so every use targets the UP face.
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false));
        // Cleared so that a sneaking use does not carry over to later calls.
        player.setShiftKeyDown(false);
    }

    @Test
    void j16CapabilitiesBySideTransfersAndRedstone() {
        BlockPos pos = new BlockPos(0, 64, 0);
        var vat = place("autotest:vat", pos);
        var zinc = new ItemStack(item("autotest:zinc_ingot"), 8);
        // Items: the input group takes from every face until a face is disabled; the output group only gives.
        var north = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH);
        // Slot 0 is the input slot; all five zinc fit, so nothing is returned.
        assertTrue(north.insertItem(0, zinc.copyWithCount(5), false).isEmpty());
        // Slot 1 is the output slot; outside insertion is refused and all three come back.
        assertEquals(3, north.insertItem(1, zinc.copyWithCount(3), false).getCount());
        // From here the input slot holds 5; the north face now returns the two offered, while
        // south still takes them, leaving 7.
        vat.resources.automation().group(group(vat, "input")).sides().set(RelativeFace.FRONT, IoMode.DISABLED);
        assertEquals(2, level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH).insertItem(0, zinc.copyWithCount(2), false).getCount());
        assertEquals(0, level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.SOUTH).insertItem(0, zinc.copyWithCount(2), false).getCount());
        // Fluids: a face set to output drains but doesn't fill.
        var zincFluid = new FluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse("autotest:zinc_molten")), 1500);
        // The 4000 tank takes all 1500; the following drain of 500 leaves 1000.
        assertEquals(1500, level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP).fill(zincFluid, FluidAction.EXECUTE));
        vat.resources.automation().group(group(vat, "tank")).sides().set(RelativeFace.TOP, IoMode.OUTPUT);
        var top = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP);
        assertEquals(0, top.fill(zincFluid, FluidAction.EXECUTE));
        assertEquals(500, top.drain(500, FluidAction.EXECUTE).getAmount());
        // Energy goes in at the input rate and never out of a machine's energy group.
        var energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.WEST);
        assertEquals(100, energy.receiveEnergy(500, false));
        assertEquals(0, energy.extractEnergy(50, false));

        // An output add-on pushes the output slot into the neighbouring machine.
        var next = place("autotest:vat", pos.relative(Direction.EAST));
        // Six ingots in the output slot: the pusher moves four on the first tick and the remaining
        // two on the next.
        vat.items.setStackInSlot(1, zinc.copyWithCount(6));
        // Index 0 is the first add-on slot of the output group.
        vat.resources.automation().slots().setStackInSlot(AutomationInventory.addonSlot(group(vat, "output"), 0), new ItemStack(item("autotest:pusher")));
        tick(1);
        assertEquals(4, next.items.getStackInSlot(0).getCount());
        tick(1);
        assertEquals(6, next.items.getStackInSlot(0).getCount());
        assertTrue(vat.items.getStackInSlot(1).isEmpty());

        // Redstone: the idle processor's "inactive" output feeds the comparator and, on an emitting face, the next machine,
        // which reading that face pauses.
        RedstoneControl emitter = vat.screenRedstone(), reader = next.screenRedstone();
        // Full comparator strength comes from the idle processor's inactive output; the vat's
        // seven zinc never meet the 64 the recipe needs.
        assertEquals(15, level.getBlockState(pos).getAnalogOutputSignal(level, pos));
        // RelativeFace.of maps a world direction to the machine's own face; its ordinal is the
        // face index that RedstoneControl methods take.
        int east = RelativeFace.of(vat.facing(), Direction.EAST).ordinal();
        emitter.mode(east, RedstoneControl.Mode.EMIT);
        // A source is chosen by its position in outputs(), so the id is looked up in that list
        // first.
        emitter.source(east, emitter.outputs().stream().map(output -> output.id()).toList().indexOf("processor/main/inactive"));
        reader.mode(RelativeFace.of(next.facing(), Direction.WEST).ordinal(), RedstoneControl.Mode.READ);
        tick(2);
        // Direction WEST here is the query from the east neighbour toward the vat, that is, the
        // signal the reading machine sees.
        assertEquals(15, level.getSignal(pos, Direction.WEST));
        assertTrue(reader.paused());
    }

    @Test
    void j17FluidContainersPortablePickupAndBreaking() {
        BlockPos pos = new BlockPos(8, 64, 0);
        var vat = place("autotest:vat", pos);
        // A full bucket empties into the tank; an empty one fills from it.
        var bucket = item("autotest:zinc_molten_bucket");
        // One bucket holds 1000 of the molten fluid, which becomes the tank amount; the hand then
        // holds an empty bucket.
        use(pos, new ItemStack(bucket), false);
        assertEquals(1000, vat.fluids.getFluidInTank(0).getAmount());
        assertEquals(Items.BUCKET, game.player().getMainHandItem().getItem());
        use(pos, game.player().getMainHandItem(), false);
        assertTrue(vat.fluids.getFluidInTank(0).isEmpty());
        assertEquals(bucket, game.player().getMainHandItem().getItem());

        // Sneaking with a wrench picks a portable machine up with its processor data.
        var carrier = new ItemStack(item("autotest:carrier"));
        CompoundTag data = new CompoundTag();
        data.putInt("charge", 7);
        // Charge 7 is stored under the processor id "main", the id given in carrier.xml.
        PortableData.write(carrier, "main", data);
        BlockPos at = pos.relative(Direction.NORTH, 2);
        // Placing the carrier item puts the stored data back into the placed machine's processor
        // state.
        use(at, carrier, false);
        var portable = (DefinedMachineEntity) level.getBlockEntity(at);
        assertEquals(7, ((CompoundTag) portable.features.findProcessor("main").orElseThrow().state()).getInt("charge"));
        // The wrench counts as one through the c:tools/wrench tag written at start, and the use is
        // made while sneaking.
        use(at, new ItemStack(item("autotest:wrench")), true);
        assertTrue(level.getBlockState(at).isAir());
        var picked = game.player().getInventory().items.stream().filter(stack -> stack.is(item("autotest:carrier"))).findFirst().orElseThrow();
        assertEquals(7, PortableData.read(picked, "main").getInt("charge"));

        // Breaking drops the items; what no longer fits (here a tank and an output slot shrunk since the save) goes into a recovery capsule.
        vat.items.setStackInSlot(0, new ItemStack(item("autotest:zinc_ingot"), 5));
        vat.items.setStackInSlot(1, new ItemStack(item("autotest:zinc_ingot"), 10));
        vat.fluids.fill(new FluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse("autotest:zinc_molten")), 3000), FluidAction.EXECUTE);
        CompoundTag saved = new CompoundTag();
        // Saved with the vat's 5 input, 10 output and 3000 fluid, then loaded into the small vat.
        // The small vat keeps 1000 of the fluid and 4 of the output slot; 5 input ingots drop
        // plainly, and the remaining 6 ingots and 2000 fluid go to capsules.
        vat.saveAdditional(saved, level.registryAccess());
        BlockPos small = pos.relative(Direction.SOUTH, 2);
        var shrunk = place("autotest:small_vat", small);
        shrunk.loadAdditional(saved, level.registryAccess());
        assertEquals(1000, shrunk.fluids.getFluidInTank(0).getAmount());
        assertTrue(game.player().gameMode.destroyBlock(small));
        // Drops are collected from a box one block wider than the broken block on each side.
        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(small).inflate(1), entity -> true).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(stack -> stack.is(item("autotest:zinc_ingot")) && stack.getCount() == 5), drops.toString());
        var capsules = drops.stream().filter(stack -> stack.is(MachineContent.recoveryItem())).toList();
        // A capsule (one for the items, one for the fluids) gives what fits, to output tanks and slots too, and keeps the rest until it is empty.
        var restored = place("autotest:small_vat", small);
        capsules.forEach(capsule -> use(small, capsule, false));
        // The first round of uses fills the 1000 tank and the four-item output slot. Both are
        // emptied so the second round can give the remaining 1000 fluid and 2 ingots, after which
        // both capsules are empty.
        assertEquals(1000, restored.fluids.drain(1000, FluidAction.EXECUTE).getAmount());
        assertEquals(4, restored.items.extractItem(1, 4, false).getCount());
        assertTrue(capsules.size() == 2 && capsules.stream().noneMatch(ItemStack::isEmpty));
        capsules.forEach(capsule -> use(small, capsule, false));
        assertEquals(1000, restored.fluids.getFluidInTank(0).getAmount());
        assertEquals(2, restored.items.getStackInSlot(1).getCount());
        assertTrue(capsules.stream().allMatch(ItemStack::isEmpty));
    }

    @Test
    void oldLayoutSavesMoveToTheirNewSlots() {
        // A save of a three-slot inventory, its entries carrying the default slot ids; the middle slot moved to another inventory.
        var old = new ItemInventories(Map.of("machine", new ItemStorage(3)));
        old.setStackInSlot(1, new ItemStack(Items.REDSTONE));
        var current = new ItemInventories(Map.of("machine", new ItemStorage(2), "gearbox", new ItemStorage(1))).migrateLayout("machine",
                List.of(new ItemInventories.Address("machine", 0), new ItemInventories.Address("gearbox", 0), new ItemInventories.Address("machine", 1)));
        // The old inventory's serialized form is read by the new layout; the redstone from old
        // slot 1 must land in the gearbox.
        current.deserializeNBT(level.registryAccess(), old.serializeNBT(level.registryAccess()));
        assertTrue(current.inventory("gearbox").getStackInSlot(0).is(Items.REDSTONE));
    }

    @Test
    void j18MachinePartFiles() {
        // The part file for ingots applies to the zinc ingot; the item file beside it has an unknown key and is skipped.
        ResolvedPart part = MachineParts.current().resolve(ResourceLocation.parse("autotest:zinc_ingot")).orElseThrow();
        assertEquals("core", part.socket());
        // 10.0 is the zinc hardness 5 × 2 from the part file's amount expression.
        assertEquals(10.0, part.modifiers().getFirst().amount());
    }

    @Test
    void sideModesFollowTheFacingAndStayWithinTheGroup() {
        BlockPos pos = new BlockPos(0, 64, 16);
        // Sets the east facing explicitly instead of using place(), whose default state faces the
        // other way.
        level.setBlock(pos, MachineContent.block(ResourceLocation.parse("autotest:vat")).defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), Block.UPDATE_ALL);
        var vat = (DefinedMachineEntity) level.getBlockEntity(pos);
        var automation = vat.resources.automation();
        var zinc = new ItemStack(item("autotest:zinc_ingot"));
        // The front of a machine facing east is its east side.
        automation.group(group(vat, "input")).sides().set(RelativeFace.FRONT, IoMode.DISABLED);
        // Simulated inserts (true) change nothing, so both checks see the same empty slot; the
        // disabled front returns the one ingot.
        assertEquals(1, level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.EAST).insertItem(0, zinc, true).getCount());
        assertTrue(level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH).insertItem(0, zinc, true).isEmpty());
        // A face set wider than its group allows keeps to the group's direction.
        automation.group(group(vat, "output")).sides().set(RelativeFace.BACK, IoMode.BOTH);
        assertEquals(IoMode.OUTPUT, automation.mode(ResourceType.ITEMS, "output", 0, Direction.WEST));
        // Only the top face of the energy group is disabled, so the bottom still takes 10, well
        // under the input rate of 100.
        automation.group(group(vat, "energy")).sides().set(RelativeFace.TOP, IoMode.DISABLED);
        assertEquals(0, level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.UP).receiveEnergy(10, false));
        assertEquals(10, level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.DOWN).receiveEnergy(10, false));
    }

    @Test
    void addonsFitGroupsOfTheirDirectionOncePerGroupAndMoveOnlyThroughOpenFaces() {
        BlockPos pos = new BlockPos(0, 64, 24);
        var vat = place("autotest:vat", pos);
        var next = place("autotest:vat", pos.relative(Direction.EAST));
        var automation = vat.resources.automation();
        var pusher = new ItemStack(item("autotest:pusher"));
        int output = group(vat, "output");
        // The pusher is an output add-on, so an input group's add-on slot rejects it.
        assertFalse(automation.accepts(AutomationInventory.addonSlot(group(vat, "input"), 0), pusher));
        automation.slots().setStackInSlot(AutomationInventory.addonSlot(output, 0), pusher);
        // A second pusher in the same group is rejected by accepts() and by a direct set, which
        // throws.
        assertFalse(automation.accepts(AutomationInventory.addonSlot(output, 1), pusher));
        assertThrows(IllegalArgumentException.class, () -> automation.slots().setStackInSlot(AutomationInventory.addonSlot(output, 1), pusher.copy()));
        // The output face toward the neighbour is closed: nothing moves until it opens.
        var east = RelativeFace.of(vat.facing(), Direction.EAST);
        automation.group(output).sides().set(east, IoMode.DISABLED);
        vat.items.setStackInSlot(1, new ItemStack(item("autotest:zinc_ingot"), 2));
        // Three ticks with the face toward the neighbour closed prove no transfer happens through
        // it.
        tick(3);
        assertTrue(next.items.getStackInSlot(0).isEmpty());
        automation.group(output).sides().set(east, IoMode.OUTPUT);
        // Two ingots, fewer than the four-a-tick limit, move in a single tick once the face opens.
        tick(1);
        assertEquals(2, next.items.getStackInSlot(0).getCount());
    }

    @Test
    void redstoneFacesIgnoreReadInOrOutsideARangeAndInvert() {
        BlockPos pos = new BlockPos(0, 64, 32);
        var source = place("autotest:vat", pos);
        var target = place("autotest:vat", pos.relative(Direction.EAST));
        RedstoneControl emitter = source.screenRedstone(), reader = target.screenRedstone();
        int out = RelativeFace.of(source.facing(), Direction.EAST).ordinal(), in = RelativeFace.of(target.facing(), Direction.WEST).ordinal();
        emitter.mode(out, RedstoneControl.Mode.EMIT);
        emitter.source(out, emitter.outputs().stream().map(output -> output.id()).toList().indexOf("processor/main/inactive"));
        tick(2);
        assertEquals(15, reader.incoming(in));
        // A face not in READ mode reports the incoming 15 but never pauses the machine.
        assertFalse(reader.paused());
        reader.mode(in, RedstoneControl.Mode.READ);
        // With READ and range 1..14, the incoming 15 lies outside the range, so the machine keeps
        // running.
        reader.range(in, 1, 14);
        tick(2);
        assertFalse(reader.paused());
        // outside true pauses when the signal lies outside the range, so 15 now pauses.
        reader.outside(in, true);
        tick(2);
        assertTrue(reader.paused());
        reader.outside(in, false);
        reader.range(in, 1, 15);
        // Inverting the emitter turns 15 into 0. With range 1..15 and outside false, 0 does not
        // pause.
        emitter.inverted(out, true);
        tick(2);
        assertEquals(0, level.getSignal(pos, Direction.WEST));
        assertFalse(reader.paused());
    }
}
