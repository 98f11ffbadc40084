/*
 * An in-process game client is booted with a small test mod built from source, whose tank.xml
 * structure has a controller at the origin, a hatch one block above it, an air rule that must stay
 * clear two blocks up, and an item port on the hatch's top face. The mod's constructor calls
 * Tank.register, which registers the blocks, block entity types, item and capabilities that the
 * tests then use through a simulated player. The tests cover placing, forming, port access,
 * suspension, and dismantling. They also check that a refused placement leaves no blocks behind,
 * and that structure errors name the file and line. All tests share the static game, level,
 * directory and deny flag, and each test works at its own floor coordinates.
 */
package zone.moddev.mc.lib.machine.multiblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Suppliers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zone.moddev.mc.lib.TestGame;
import zone.moddev.mc.lib.gui.load.ScreenException;
import zone.moddev.mc.lib.machine.neoforge.BaseMachine;
import zone.moddev.mc.lib.machine.neoforge.MultiblockBlock;
import zone.moddev.mc.lib.machine.neoforge.MultiblockItem;
import zone.moddev.mc.lib.machine.neoforge.MultiblockMembers;
import zone.moddev.mc.lib.machine.neoforge.MultiblockPorts;
import zone.moddev.mc.lib.machine.neoforge.MultiblockResources;

/** J29: a test mod wires the multiblock API (a structure XML, MultiblockBlock, MultiblockItem, MultiblockPorts) as a mod would. */
public class MultiblockTest {
    static final String HEAD = "<structure xmlns=\"https://library.example/schema/multiblock\" version=\"1\" max-members=\"4\""
            + " max-extent=\"4\" dismantling=\"remove-owned\">\n";
    static final String CORE = "<member id=\"core\" role=\"controller\" offset=\"0 0 0\" state=\"testmb:core\"/>\n";
    /**
     * The directory is static because the game is started only once, in start, and is then used by
     * every test.
     */
    @TempDir
    static Path dir;
    static Launcher.Handle game;
    /**
     * While deny is true, the listener added in start cancels every multi-block placement; it is
     * only set inside placesAllMembersOrNone.
     */
    static boolean deny;

    @BeforeAll
    static void start() throws IOException {
        // The mod source and its tank.xml data file are written under dir, and the game is
        // launched as a client with that mod loaded.
        game = Launcher.start(Dist.CLIENT, dir, List.of(TestGame.writeMod(dir, "testmb", "testmb/TestMod.java", """
                package testmb;
                @net.neoforged.fml.common.Mod("testmb")
                public class TestMod {
                    public TestMod(net.neoforged.bus.api.IEventBus bus) {
                        zone.moddev.mc.lib.machine.multiblock.MultiblockTest.Tank.register(bus, TestMod.class);
                    }
                }
                """, "data/testmb/mmdlib/multiblock/tank.xml", HEAD + CORE
                + "<member id=\"hatch\" role=\"hatch\" offset=\"0 1 0\" state=\"testmb:casing\"/>\n"
                + "<rule id=\"clear\" type=\"air\"/>\n<requirement rule=\"clear\" offset=\"0 2 0\" continuous=\"true\"/>\n"
                + "<port member=\"hatch\" resource=\"items\" kind=\"items\" faces=\"top\" input=\"true\"/>\n</structure>\n")));
        NeoForge.EVENT_BUS.addListener(BlockEvent.EntityMultiPlaceEvent.class, event -> event.setCanceled(deny));
    }

    /** The test mod's content: a controller (a BaseMachine with a port's storage), a casing member, the item that places both. */
    public static final class Tank {
        /**
         * The supplier is memoized, so the structure is read once, on the first get rather than at
         * registration; the first get comes from a Core being built or from the item.
         */
        static Supplier<MultiblockDefinition> definition;
        static DeferredHolder<BlockEntityType<?>, BlockEntityType<Core>> coreType;
        static DeferredHolder<BlockEntityType<?>, BlockEntityType<Casing>> casingType;
        static DeferredHolder<Item, MultiblockItem> item;

        public static void register(IEventBus bus, Class<?> owner) {
            definition = Suppliers.memoize(() -> MultiblockDefinitions.load(ResourceLocation.parse("testmb:tank"), owner));
            var blocks = DeferredRegister.create(Registries.BLOCK, "testmb");
            var types = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "testmb");
            var items = DeferredRegister.create(Registries.ITEM, "testmb");
            // The block entity type is passed as a lambda because coreType is only assigned two
            // lines later, so reading it directly here would give null.
            var core = blocks.register("core", () -> new MultiblockBlock(BlockBehaviour.Properties.of(), () -> coreType.get()));
            var casing = blocks.register("casing", () -> new MultiblockBlock(BlockBehaviour.Properties.of(), () -> casingType.get(), false));
            // Each type is valid only for its own block, so a Core entity exists only at a core
            // block and a Casing only at a casing block.
            coreType = types.register("core", () -> BlockEntityType.Builder.of(Core::new, core.get()).build(null));
            casingType = types.register("casing", () -> BlockEntityType.Builder.of(Casing::new, casing.get()).build(null));
            item = items.register("tank", () -> new MultiblockItem(new Item.Properties(), definition));
            blocks.register(bus);
            types.register(bus);
            items.register(bus);
            // Both types are passed to MultiblockPorts so that a capability query on a casing
            // member, such as the hatch, can reach the controller's storage.
            bus.addListener(RegisterCapabilitiesEvent.class, event -> MultiblockPorts.register(event, coreType.get(), casingType.get()));
        }
    }

    /**
     * The controller holds one item slot, which is both its screen inventory and the storage
     * behind the hatch port.
     */
    public static final class Core extends BaseMachine implements MultiblockResources {
        final ItemStackHandler items = new ItemStackHandler(1);
        /**
         * This field initializer calls Tank.definition.get(), so building a Core is enough to load
         * the structure, and the listener overrides nothing.
         */
        final MultiblockInstance multiblock = new MultiblockInstance(this, Tank.definition.get(), MultiblockMembers.INSTANCE,
                new MultiblockInstance.Listener() { });

        public Core(BlockPos pos, BlockState state) { super(Tank.coreType.get(), pos, state); }
        @Override public MultiblockInstance multiblock() { return multiblock; }
        @Override public IItemHandlerModifiable screenItems() { return items; }
        /**
         * Only the resource named "items", the name used by the port in tank.xml, has storage; any
         * other name returns null whatever the face.
         */
        @Override public IItemHandler multiblockItems(String resource, Direction face) { return resource.equals("items") ? items : null; }
        /**
         * Nothing is restored here, because this test controller keeps no resources to recover.
         */
        @Override protected void recoverResources(Level level, BlockPos pos, CompoundTag resources) { }
    }

    /**
     * A casing only stores the link handed to it, and the tests read link.controller() to check
     * which core it belongs to.
     */
    public static final class Casing extends BlockEntity implements LinkedMember {
        MemberLink link;

        public Casing(BlockPos pos, BlockState state) { super(Tank.casingType.get(), pos, state); }
        @Override public MemberLink memberLink() { return link; }
        @Override public void memberLink(MemberLink link) { this.link = link; }
    }

    /** The player right-clicks the top of {@code floor} holding {@code count} tank items. */
    static InteractionResult use(BlockPos floor, int count) {
        var player = game.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Tank.item.get(), count));
        // The hit point is the centre of the floor block's top face, with face UP, so placement
        // starts from the block above the floor, where the core goes.
        return player.gameMode.useItemOn(player, game.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5), Direction.UP, floor, false));
    }

    @Test
    void j29PlacedFormedPortedDismantled() {
        var level = game.level();
        // The core and hatch match the member offsets 0 0 0 and 0 1 0, and hatch.above() is the
        // air requirement at 0 2 0.
        BlockPos floor = new BlockPos(10, 63, 10), core = floor.above(), hatch = core.above();
        level.setBlock(floor, Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        // The player holds two items and one is used up, which leaves a count of 1.
        assertEquals(InteractionResult.CONSUME, use(floor, 2));
        assertEquals(1, game.player().getMainHandItem().getCount());
        var owner = (Core) level.getBlockEntity(core);
        assertTrue(owner.multiblock().ready());
        assertEquals(core, ((Casing) level.getBlockEntity(hatch)).link.controller());
        // The hatch's top face is an input-only item port into the controller's storage; its other faces expose nothing.
        var port = level.getCapability(Capabilities.ItemHandler.BLOCK, hatch, Direction.UP);
        // An empty remainder means all five arrows were taken, and the next line shows they landed
        // in the controller's slot 0.
        assertTrue(port.insertItem(0, new ItemStack(Items.ARROW, 5), false).isEmpty());
        assertEquals(5, owner.items.getStackInSlot(0).getCount());
        // Extracting gives an empty stack because the port only accepts input.
        assertTrue(port.extractItem(0, 1, false).isEmpty());
        assertNull(level.getCapability(Capabilities.ItemHandler.BLOCK, hatch, Direction.NORTH));
        // The continuous requirement: obstructed, the structure is suspended and its ports close; cleared, it is ready again.
        level.setBlock(hatch.above(), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        // Each server tick re-checks the continuous requirement, so the block placed above is only
        // noticed once this tick has run.
        game.server().tickServer(() -> true);
        // The diagnostic is "obstructed:" followed by the rule's id, clear.
        assertEquals("obstructed:clear", owner.multiblock().diagnostic());
        // The port handler obtained before the obstruction now reports no slots, so a capability
        // already held is closed as well.
        assertEquals(0, port.getSlots());
        level.removeBlock(hatch.above(), false);
        game.server().tickServer(() -> true);
        assertTrue(owner.multiblock().ready());
        // Breaking a member dismantles the structure and removes every block it owns.
        game.player().gameMode.destroyBlock(hatch);
        assertEquals(MultiblockInstance.Status.UNFORMED, owner.multiblock().status());
        assertTrue(level.getBlockState(core).isAir() && level.getBlockState(hatch).isAir());
    }

    @Test
    void placesAllMembersOrNone() {
        var level = game.level();
        // This floor is at x = 20, away from the other test's x = 10, since both tests share the
        // same level.
        BlockPos floor = new BlockPos(20, 63, 10), core = floor.above(), hatch = core.above();
        level.setBlock(floor, Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        // A blocked member position or an obstructed requirement: refused before anything is written.
        for (BlockPos blocked : List.of(hatch, hatch.above())) {
            level.setBlock(blocked, Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.FAIL, use(floor, 1));
            assertTrue(level.getBlockState(core).isAir());
            // Each obstruction is removed before the next case, so every case tests exactly one
            // blocked position.
            level.removeBlock(blocked, false);
        }
        // A denied placement event after the writes: every written block is rolled back and the item kept.
        deny = true;
        // The finally block resets deny even if the assertion fails, because a flag left set would
        // cancel placements in later tests.
        try {
            assertEquals(InteractionResult.FAIL, use(floor, 1));
        } finally {
            deny = false;
        }
        assertTrue(level.getBlockState(core).isAir() && level.getBlockState(hatch).isAir());
        assertNull(level.getBlockEntity(core));
        assertEquals(1, game.player().getMainHandItem().getCount());
        // With deny off and nothing in the way, placing at the same spot now succeeds, which shows
        // the rollback left every position clear.
        assertEquals(InteractionResult.CONSUME, use(floor, 1));
    }

    @Test
    void structureErrorsNameFileAndLine() {
        Map.of(HEAD + CORE + "<member id=\"x\" role=\"part\" offset=\"0 1 0\" state=\"testmb:casing\" colour=\"red\"/>\n</structure>",
                        "tank.xml:3: Unknown attribute colour",
                HEAD + CORE.replace("testmb:core", "testmb:nope") + "</structure>", "tank.xml:2: Unknown block type 'testmb:nope'",
                HEAD + CORE + "<port member=\"ghost\" resource=\"items\" kind=\"items\"/>\n</structure>", "tank.xml:1: Unknown port member ghost",
                HEAD + CORE + "<rule id=\"clear\" type=\"water\"/>\n</structure>", "tank.xml:3: Unknown rule type water",
                HEAD + CORE + "<member id=\"x\"\n</structure>", "tank.xml:4: ").forEach((xml, message) -> {
            // The file name passed to read ("tank.xml") is the prefix used in its messages, and
            // block states are looked up through the built-in block registry.
            var error = assertThrows(ScreenException.class, () -> MultiblockDefinitions.read(ResourceLocation.parse("testmb:bad"), "tank.xml",
                    new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), BuiltInRegistries.BLOCK.asLookup()));
            assertTrue(error.getMessage().startsWith(message), error.getMessage());
        });
    }
}
