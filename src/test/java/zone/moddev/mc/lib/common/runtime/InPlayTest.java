/*
 * Starts one game with a "play" mod whose copper material, blocks and items bind their events to
 * the public static handlers below. The handlers append to LOG, and the tests drive the server
 * player through placing, clicking, mining, using and attacking. Setup also writes loot tables,
 * empty tags and a crackhammer config, and registers the bench's block entity factory before the
 * start. Before each test, the log, mode, sneaking, yaw and inventory are reset. mode changes how
 * some handlers respond. The tests share one level, so each works at its own x range.
 */
package zone.moddev.mc.lib.common.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WeightedPressurePlateBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zone.moddev.mc.lib.TestGame;
import zone.moddev.mc.lib.api.MaterialEventContexts;
import zone.moddev.mc.lib.common.factories.BlockEntityFactory;

/** Jobs J7-J11 in play: a test mod's material, blocks and handlers (the public static methods below) through the start. */
public class InPlayTest {
    @TempDir
    static Path dir;
    static Launcher.Handle game;
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * Handlers append here in the order events fire; tests compare the whole list.
     */
    static final List<String> LOG = new ArrayList<>();
    /**
     * Read by the handlers: "consume", "cancel", "short" or "bonus" change their response, and ""
     * leaves them plain.
     */
    static String mode = "";

    @BeforeAll
    static void start() throws Exception {
        // Pairs of event type and handler method; the method name also becomes the handler id
        // play:<name>.
        String handlers = "block-right-click click_block, block-placed placed, block-broken broken, block-stepped-on stepped, "
                + "block-random-tick random, redstone-changed redstone, item-use-start use_start, item-use-tick use_tick, "
                + "item-use-stop use_stop, item-use-finish use_finish, item-hit hit, tool-harvest harvest, tool-right-click tool_click, tool-left-click tool_left";
        // The prefix is exactly 12 characters long, so the length check below adds a comma only
        // after the first entry.
        var extension = new StringBuilder("{\"events\": [");
        var bindings = new StringBuilder();
        for (String pair : handlers.split(", ")) {
            String[] p = pair.split(" ");
            // Each entry names its handler as class#method and its id as play:method.
            extension.append(extension.length() > 12 ? "," : "").append("{\"type\": \"").append(p[0]).append("\", \"handler\": \"")
                    .append(InPlayTest.class.getName()).append('#').append(p[1]).append("\", \"id\": \"play:").append(p[1]).append("\"}");
            // Only item and tool events are bound on the material; block and redstone events are
            // bound in the switch block's template instead.
            if (!p[0].startsWith("block") && !p[0].startsWith("redstone")) bindings.append(bindings.isEmpty() ? "" : ",").append("\"").append(p[0]).append("\": \"play:").append(p[1]).append("\"");
        }
        // Copper has hardness 8, damage 2 and burn time 300. Its blocks include the play-defined
        // switch, source and bench. switch takes redstone input and reports that input to
        // comparators; source outputs 15 with comparator 7; hard requires the correct tool and
        // sits in minecraft:incorrect_for_iron_tool.
        var files = new ArrayList<>(List.of(
                "mmdlib/extension/play.json", extension + "]}",
                "mmdlib/material/copper.json", "{\"hardness\": 8, \"strength\": 6, \"damage\": 2, \"harvest_tags\": [\"minecraft:mineable/pickaxe\"],"
                        + " \"special\": {\"item_burn_time\": 300}, \"items\": \"ingot pickaxe axe scythe helmet chestplate bow crossbow arrow shield"
                        + " shears fishing_rod crackhammer play:mattock\", \"blocks\": \"block ore play:switch play:source play:bench slab stairs door pressure_plate weighted_pressure_plate\","
                        + " \"events\": {" + bindings + "}}",
                "mmdlib/block/switch.json", "{\"factory\": \"mmdlib:block\", \"factory_data\": {\"redstone\": {\"input\": true, \"comparator\": \"input\"}},"
                        + " \"template\": {\"properties\": {\"random_ticks\": true}, \"events\": {\"block-right-click\": \"play:click_block\","
                        + " \"block-placed\": \"play:placed\", \"block-broken\": \"play:broken\", \"block-stepped-on\": \"play:stepped\","
                        + " \"block-random-tick\": \"play:random\", \"redstone-changed\": \"play:redstone\"}}}",
                // A block entity with a screen, its module binding mmdlib's open_menu handler
                "mmdlib/block/bench.json", "{\"factory\": \"mmdlib:machine\", \"part\": {\"block_entity\": {\"factory\": \"play:bench\"}},"
                        + " \"template\": {\"events\": {\"block-right-click\": \"mmdlib:open_menu\"}}}",
                "mmdlib/screen/copper_bench.xml", "<screen xmlns=\"https://moddev.zone/mmdlib/screen\" title=\"t\" block-entity=\""
                        + Bench.class.getName() + "\"><label text=\"t\"/></screen>",
                "mmdlib/item/mattock.json", "{\"factory\": \"mmdlib:tool\", \"factory_data\": {\"mineable\": \"minecraft:mineable/pickaxe\","
                        + " \"durability\": {\"tool_factor\": 2}}, \"template\": {}}",
                "mmdlib/block/source.json", "{\"factory\": \"mmdlib:block\", \"factory_data\": {\"redstone\": {\"output\": 15, \"comparator\": 7}}, \"template\": {}}",
                "mmdlib/standalone/block/hard.json", "{\"module\": \"mmdlib:block\", \"template\": {\"tags\": [\"minecraft:mineable/pickaxe\","
                        + " \"minecraft:incorrect_for_iron_tool\"], \"properties\": {\"requires_correct_tool\": true}}}",
                "data/play/recipe/crush_ore.json", "{\"type\": \"mmdlib:crushing\", \"ingredient\": {\"item\": \"play:copper_ore\"},"
                        + " \"result\": {\"id\": \"play:copper_ingot\", \"count\": 2}}",
                "data/c/tags/block/ores.json", "{\"values\": [\"play:copper_ore\"]}"));
        // These tags are written with no values.
        for (String tag : List.of("c/tags/block/stones", "c/tags/block/cobblestones", "c/tags/block/gravels", "minecraft/tags/block/crops", "minecraft/tags/block/flowers")) {
            files.addAll(List.of("data/" + tag + ".json", "{\"values\": []}"));
        }
        for (String block : List.of("copper_block", "copper_ore", "hard", "copper_switch", "copper_slab", "copper_door", "copper_stairs")) {
            // As vanilla's: a slab drops two when double, a door only from its lower half.
            String when = "{\"condition\": \"minecraft:block_state_property\", \"block\": \"play:" + block + "\", \"properties\": ";
            // The "when" prefix is left open; each use appends the properties object and closes
            // it. Slabs get a set_count of 2 when double; doors drop only from the lower half.
            files.addAll(List.of("data/play/loot_table/blocks/" + block + ".json", "{\"type\": \"minecraft:block\", \"pools\": [{\"rolls\": 1,"
                    + " \"entries\": [{\"type\": \"minecraft:item\", \"name\": \"play:" + block + "\"" + (block.endsWith("slab") ? ", \"functions\":"
                    + " [{\"function\": \"minecraft:set_count\", \"count\": 2, \"conditions\": [" + when + "{\"type\": \"double\"}}]}]" : "") + "}]"
                    + (block.endsWith("door") ? ", \"conditions\": [" + when + "{\"half\": \"lower\"}}]" : "") + "}]}"));
        }
        // The entry also hands the bench's block entity to a register of the mod's own
        files.addAll(List.of("play/ExampleMod.java", TestGame.entry("play").replace("            }\n        }));", "            }\n"
                + "            var types = net.neoforged.neoforge.registries.DeferredRegister.create(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, MODID);\n"
                + "            registrar.blockEntityHandles().values().forEach(handle -> handle.register(types));\n            types.register(modBus);\n        }));")));
        Files.createDirectories(dir.resolve("serverconfig"));
        // crush_count 3 limits one plain crackhammer click to three ores, as the crackhammer test
        // traces.
        Files.writeString(dir.resolve("serverconfig/mmdlib-server.toml"), "[crackhammer]\ncrush_count = 3\n");
        // Registered before the start so the bench block's "play:bench" factory is known when
        // definitions load. The unit codec reads no settings and always yields TRUE.
        zone.moddev.mc.lib.util.Registries.BLOCK_ENTITY_FACTORIES.register(ResourceLocation.parse("play:bench"), new BlockEntityFactory<Bench, Boolean>() {
            public Class<Bench> blockEntityClass() { return Bench.class; }
            public com.mojang.serialization.Codec<Boolean> settingsCodec() { return com.mojang.serialization.Codec.unit(Boolean.TRUE); }
            // The definition and settings are ignored; every bench is a plain Bench.
            public Bench create(BlockEntityType<Bench> type, BlockPos position, BlockState state, zone.moddev.mc.lib.common.types.MMDBlockEntity definition, Boolean settings) { return new Bench(type, position, state); }
        });
        game = TestGame.start(dir, "play", files.toArray(String[]::new));
        level = game.level();
        player = game.player();
    }

    @BeforeEach
    void reset() {
        LOG.clear();
        mode = "";
        player.setShiftKeyDown(false);
        // Yaw 0; the redstone test turns the player to 90 to face west.
        player.setYRot(0);
        // Clears the inventory so counts and held items start empty.
        player.getInventory().clearContent();
    }

    // The handlers the test mod's extension file binds.
    public static void click_block(Player player, MaterialEventContexts.BlockUse use) { LOG.add("click " + use.face()); if (mode.equals("consume")) use.consume(); }
    public static void placed(MaterialEventContexts.BlockAction action) { LOG.add("placed " + action.position()); }
    public static void broken(MaterialEventContexts.BlockBreak event) { LOG.add("broken"); if (mode.equals("cancel")) event.cancel(); }
    public static void stepped(MaterialEventContexts.BlockAction action) { LOG.add("stepped " + (action.entity() == player)); }
    public static void random(MaterialEventContexts.BlockAction action) { LOG.add("random"); }
    public static void redstone(MaterialEventContexts.RedstoneChange change) { LOG.add("redstone " + change.previous() + ">" + change.power()); }
    /**
     * In "short" mode the use lasts 3 ticks, so the item test sees three ticks and then finish.
     */
    public static void use_start(MaterialEventContexts.ItemUse use) { LOG.add("start"); if (mode.equals("short")) use.setDuration(3); }
    public static void use_tick(MaterialEventContexts.ItemUse use) { LOG.add("tick"); }
    public static void use_stop(MaterialEventContexts.ItemUse use) { LOG.add("stop"); }
    /**
     * Finishing replaces the used stack with two copper ingots, which the item test reads from the
     * main hand.
     */
    public static void use_finish(MaterialEventContexts.ItemUse use) { LOG.add("finish"); use.setResult(stack("copper_ingot", 2)); }
    public static void hit(MaterialEventContexts.ItemHit hit) { LOG.add("hit " + hit.damage()); }
    /**
     * Logs the target's subtype name: BlockTarget, AirTarget or EntityTarget.
     */
    public static void tool_click(Player player, MaterialEventContexts.ToolTarget target) { LOG.add("tool " + target.getClass().getSimpleName()); }
    public static void tool_left(Player player, MaterialEventContexts.ToolTarget target) { LOG.add("left " + target.getClass().getSimpleName()); }
    /**
     * In "bonus" mode adds one copper ingot entity at the harvested position to the drops.
     */
    public static void harvest(Player player, MaterialEventContexts.Harvest harvest) {
        if (mode.equals("bonus")) harvest.drops().add(new ItemEntity(harvest.level(), harvest.position().getX(), harvest.position().getY(), harvest.position().getZ(), stack("copper_ingot", 1)));
    }

    /**
     * The block entity class the copper_bench screen names, so mmdlib:open_menu can open that
     * screen for it.
     */
    public static class Bench extends BlockEntity {
        public Bench(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
    }

    static Item item(String name) { return BuiltInRegistries.ITEM.get(ResourceLocation.parse("play:" + name)); }
    /**
     * Accepts a full id, or a bare name taken as play:.
     */
    static Block block(String name) { return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(name.contains(":") ? name : "play:" + name)); }
    static ItemStack stack(String name, int count) { return new ItemStack(item(name), count); }

    /**
     * Returns the main-hand stack so callers can read its damage afterwards.
     */
    static ItemStack hold(String name) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack(name, 1));
        return player.getMainHandItem();
    }

    static void click(BlockPos pos, Direction face) {
        // Aims at the block's centre on the given face; the stack used is whatever the main hand
        // holds.
        var hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), face, pos, false);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    /**
     * Switches to the copper pickaxe, breaks the block and returns what it dropped.
     */
    static List<String> mine(BlockPos pos) {
        hold("copper_pickaxe");
        player.gameMode.destroyBlock(pos);
        return pickUp(pos);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) game.server().tickServer(() -> true);
    }

    /** The counts of dropped items around {@code pos}, taken out of the level. */
    static List<String> pickUp(BlockPos pos) {
        // A box one block wider on each side; found items are discarded so later calls don't count
        // them again, and sorted for a stable comparison.
        var found = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1), item -> true);
        found.forEach(ItemEntity::discard);
        return found.stream().map(item -> item.getItem().toString()).sorted().toList();
    }

    @Test
    void j7BlockHandlers() {
        // (10,0,0) is the switch's spot; the block below it is the one clicked to place it.
        var pos = new BlockPos(10, 0, 0);
        level.setBlock(pos.below(), block("copper_block").defaultBlockState(), 3);
        hold("copper_switch");
        // Clicking the top of the block below places the switch at pos. The switch item's
        // tool-right-click logs "tool BlockTarget", then "placed".
        click(pos.below(), Direction.UP);
        assertTrue(level.getBlockState(pos).is(block("copper_switch")));
        mode = "consume";
        // "consume" makes the right-click handler consume the use.
        click(pos, Direction.NORTH);
        assertEquals(List.of("tool BlockTarget", "placed " + pos, "click north"), LOG);
        mode = "cancel";
        hold("copper_pickaxe");
        // "cancel" makes the break handler cancel: destroyBlock returns false and the switch
        // stays, though "broken" is logged.
        assertTrue(!player.gameMode.destroyBlock(pos) && level.getBlockState(pos).is(block("copper_switch")));
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        // 4096 random ticks per chunk section make a random tick on the switch all but certain in
        // one tick. Standing on it gives "stepped true". 3 is vanilla's default.
        level.randomTickSpeed = 4096;
        ticks(1);
        level.randomTickSpeed = 3;
        player.setPos(0.5, 0, 0.5);
        // A source beside the switch raises its input from 0 to 15, logging "redstone 0>15".
        level.setBlock(pos.relative(Direction.EAST), block("copper_source").defaultBlockState(), 3);
        mode = "";
        assertTrue(player.gameMode.destroyBlock(pos));
        assertEquals(List.of("tool BlockTarget", "placed " + pos, "click north", "broken", "random", "stepped true", "redstone 0>15", "broken"), LOG);
        // The switch's loot table drops the switch itself.
        assertEquals(List.of("1 play:copper_switch"), pickUp(pos));
        // mmdlib:open_menu opens the screen of the block's block entity
        var bench = new BlockPos(-2, 0, 0);
        level.setBlock(bench, block("copper_bench").defaultBlockState(), 3);
        // An empty hand, so the click reaches the block's right-click binding, mmdlib:open_menu.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        click(bench, Direction.NORTH);
        // The open menu must be a MachineMenu bound to the bench's block entity.
        assertEquals(level.getBlockEntity(bench), assertInstanceOf(zone.moddev.mc.lib.gui.runtime.MachineMenu.class, player.containerMenu).blockEntity);
        player.closeContainer();
    }

    @Test
    void j7ItemHandlers() {
        mode = "short";
        hold("copper_shield");
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        ticks(3);
        // Using logs "tool AirTarget", then start; the 3-tick duration gives three ticks, then
        // finish.
        assertEquals(List.of("tool AirTarget", "start", "tick", "tick", "tick", "finish"), LOG);
        assertEquals("2 play:copper_ingot", player.getMainHandItem().toString());
        LOG.clear();
        mode = "";
        hold("copper_bow");
        // The bow only draws with arrows in the inventory.
        player.getInventory().add(stack("copper_arrow", 4));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        ticks(2);
        // Released early, the bow logs stop and never finish.
        player.releaseUsingItem();
        assertEquals(List.of("tool AirTarget", "start", "tick", "tick", "stop"), LOG);
        LOG.clear();
        var target = new ServerPlayer(level, new BlockPos(0, 0, 2), 0);
        level.addFreshEntity(target);
        hold("copper_pickaxe");
        player.attack(target);
        target.discard();
        // Pickaxe hit: the hand's 1, the pickaxe's 1 and the material's damage of 2.
        assertEquals(List.of("left EntityTarget", "hit " + (1 + 1 + 2.0F)), LOG);
        LOG.clear();
        var pos = new BlockPos(12, 0, 0);
        level.setBlock(pos, block("copper_block").defaultBlockState(), 3);
        // Starting to dig counts as a left click on a block.
        player.gameMode.handleBlockBreakAction(pos, Direction.UP);
        assertEquals(List.of("left BlockTarget"), LOG);
        mode = "bonus";
        // The block's own drop plus the ingot the "bonus" harvest handler adds.
        player.gameMode.destroyBlock(pos);
        assertEquals(List.of("1 play:copper_block", "1 play:copper_ingot"), pickUp(pos));
    }

    @Test
    void j8StandardItems() {
        // Pickaxe: the material's tier mines its block with drops, a block in the incorrect tag without.
        var pos = new BlockPos(20, 0, 0);
        var pickaxe = hold("copper_pickaxe");
        level.setBlock(pos, block("copper_block").defaultBlockState(), 3);
        level.setBlock(pos.above(), block("hard").defaultBlockState(), 3);
        // Both blocks are broken, but only copper_block drops. hard needs the correct tool, and
        // its incorrect-for-iron tag excludes this pickaxe.
        assertTrue(player.gameMode.destroyBlock(pos) && player.gameMode.destroyBlock(pos.above()));
        assertEquals(List.of("1 play:copper_block"), pickUp(pos));
        // One damage for each of the two blocks broken.
        assertEquals(2, pickaxe.getDamageValue());
        // An mmdlib:tool lasts as its durability setting says: twice the tier's 192.
        assertEquals(384, stack("copper_mattock", 1).getMaxDamage());
        // Scythe: the harvestable neighbours fall with the block.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) level.setBlock(new BlockPos(30 + x, 0, z), Blocks.SHORT_GRASS.defaultBlockState(), 3);
        hold("copper_scythe");
        player.gameMode.destroyBlock(new BlockPos(30, 0, 0));
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) assertTrue(level.getBlockState(new BlockPos(30 + x, 0, z)).isAir());
        // Armor: a copper chestplate (6 points at hardness 8) absorbs part of a 3 point hit.
        var target = new ServerPlayer(level, new BlockPos(0, 0, 3), 0);
        target.setItemSlot(EquipmentSlot.CHEST, stack("copper_chestplate", 1));
        hold("copper_scythe");
        player.attack(target);
        // With no toughness, armour 6 against damage 3 counts as 6 - 3/2 = 4.5. So the hit is 3 x
        // (1 - 4.5/25) = 2.46, leaving 17.54 health.
        assertEquals(20 - 3 * (1 - (6 - 3 / 2F) / 25), target.getHealth(), 1e-4);
        // An axe hits for its 4 and the tier's 2 besides the hand's 1.
        var bare = new ServerPlayer(level, new BlockPos(0, 0, 5), 0);
        hold("copper_axe");
        player.attack(bare);
        assertEquals(20 - 7, bare.getHealth(), 1e-4);
        // Shield: raised for 5 ticks it takes the hit and wears.
        target.setItemInHand(InteractionHand.MAIN_HAND, stack("copper_shield", 1));
        target.startUsingItem(InteractionHand.MAIN_HAND);
        // Five ticks of use are needed before a raised shield blocks.
        for (int i = 0; i < 5; i++) target.tick();
        float health = target.getHealth();
        player.attack(target);
        assertEquals(health, target.getHealth());
        assertTrue(target.getMainHandItem().getDamageValue() > 0);
        // Bow and crossbow shoot the arrow's MaterialProjectile with the ammo's damage (1 + the material's 2).
        hold("copper_bow");
        player.getInventory().add(stack("copper_arrow", 2));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // Twenty ticks draw the bow fully before release.
        ticks(20);
        player.releaseUsingItem();
        var crossbow = hold("copper_crossbow");
        player.gameMode.useItem(player, level, crossbow, InteractionHand.MAIN_HAND);
        // The crossbow charges over these ticks; release loads it, and the next use fires.
        ticks(26);
        player.releaseUsingItem();
        player.gameMode.useItem(player, level, crossbow, InteractionHand.MAIN_HAND);
        var arrows = level.getEntitiesOfClass(MaterialProjectile.class, new AABB(player.blockPosition()).inflate(8), arrow -> true);
        // Both projectiles have base damage 3.0: the arrow's 1 plus the material's 2.
        assertEquals(List.of(3.0, 3.0), arrows.stream().map(MaterialProjectile::getBaseDamage).toList());
        assertEquals(List.of("play:copper_arrow", "play:copper_arrow"), arrows.stream().map(a -> String.valueOf(BuiltInRegistries.ITEM.getKey(a.getPickupItemStackOrigin().getItem()))).toList());
        arrows.forEach(MaterialProjectile::discard);
        // Shears wear by breaking, the rod casts and reels in, the ingot burns.
        var shears = hold("copper_shears");
        level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), 3);
        player.gameMode.destroyBlock(pos);
        assertEquals(1, shears.getDamageValue());
        hold("copper_fishing_rod");
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertNotNull(player.fishing);
        // A second use reels the hook back in, clearing player.fishing.
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertNull(player.fishing);
        // The burn time comes from the material's special item_burn_time of 300.
        assertEquals(300, stack("copper_ingot", 1).getBurnTime(RecipeType.SMELTING));
    }

    @Test
    void j9RedstoneBlocks() {
        var pos = new BlockPos(40, 0, 0);
        level.setBlock(pos, block("copper_switch").defaultBlockState(), 3);
        // The source outputs 15 to the west side of the switch.
        level.setBlock(pos.relative(Direction.WEST), block("copper_source").defaultBlockState(), 3);
        var state = level.getBlockState(pos);
        assertEquals(15, state.getValue(RedstoneBlock.INPUT));
        // The switch reports its input to comparators, 15. The source's own comparator value is
        // its configured 7.
        assertEquals(15, state.getAnalogOutputSignal(level, pos));
        assertEquals(7, level.getBlockState(pos.relative(Direction.WEST)).getAnalogOutputSignal(level, pos.relative(Direction.WEST)));
        level.removeBlock(pos.relative(Direction.WEST), false);
        // Removing the source drops the input to 0, logging the second change.
        assertEquals(0, level.getBlockState(pos).getValue(RedstoneBlock.INPUT));
        assertEquals(List.of("redstone 0>15", "redstone 15>0"), LOG);
        level.removeBlock(pos, false);
        // Stairs face the player (looking west); a slab on a slab of its kind doubles and drops two, a single one one.
        var base = pos.offset(0, 5, 0);
        var up = base.above();
        level.setBlock(base, block("copper_block").defaultBlockState(), 3);
        // Yaw 90 faces west, and placed stairs take the player's facing.
        player.setYRot(90);
        hold("copper_stairs");
        click(base, Direction.UP);
        assertEquals(Direction.WEST, level.getBlockState(up).getValue(StairBlock.FACING));
        assertEquals(List.of("1 play:copper_stairs"), mine(up));
        // Two slabs: the first click places a bottom slab above base, and clicking that slab's top
        // merges a second into a double.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack("copper_slab", 2));
        click(base, Direction.UP);
        click(up, Direction.UP);
        assertEquals(SlabType.DOUBLE, level.getBlockState(up).getValue(SlabBlock.TYPE));
        // The double slab's loot table sets the count to 2.
        assertEquals(List.of("2 play:copper_slab"), mine(up));
        hold("copper_slab");
        click(base, Direction.UP);
        // A single slab drops one.
        assertEquals(List.of("1 play:copper_slab"), mine(up));
        // A door places both halves facing the player; the plate beside it opens it while the player stands on it, a
        // weighted plate (max weight 150) gives 1 for one entity; both go off after their pressed time.
        hold("copper_door");
        // The door's lower half goes at up, its upper half at up.above(), both facing west.
        click(base, Direction.UP);
        var upper = level.getBlockState(up.above());
        assertTrue(upper.is(block("copper_door")) && upper.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER && upper.getValue(DoorBlock.FACING) == Direction.WEST);
        var plate = up.relative(Direction.EAST);
        level.setBlock(plate, block("copper_pressure_plate").defaultBlockState(), 3);
        level.setBlock(plate.relative(Direction.EAST), block("copper_weighted_pressure_plate").defaultBlockState(), 3);
        // The player stands on the plain plate for one tick, then moves onto the weighted plate.
        player.setPos(plate.getX() + 0.5, plate.getY(), plate.getZ() + 0.5);
        ticks(1);
        player.setPos(plate.getX() + 1.5, plate.getY(), plate.getZ() + 0.5);
        ticks(1);
        // The plain plate stays pressed after the player leaves and powers the door beside it. The
        // weighted plate gives 1 for one entity.
        assertTrue(level.getBlockState(plate).getValue(PressurePlateBlock.POWERED));
        assertEquals(1, level.getBlockState(plate.relative(Direction.EAST)).getValue(WeightedPressurePlateBlock.POWER));
        assertTrue(level.getBlockState(up).getValue(DoorBlock.OPEN) && level.getBlockState(up.above()).getValue(DoorBlock.OPEN));
        // After twenty ticks the plain plate has released and the door closed. The weighted plate
        // keeps 1 while the player still stands on it.
        ticks(20);
        assertTrue(!level.getBlockState(plate).getValue(PressurePlateBlock.POWERED) && !level.getBlockState(up.above()).getValue(DoorBlock.OPEN));
        assertEquals(1, level.getBlockState(plate.relative(Direction.EAST)).getValue(WeightedPressurePlateBlock.POWER));
        player.setPos(0.5, 0, 0.5);
        ticks(10);
        // Ten ticks after the player leaves, the weighted plate drops to 0.
        assertEquals(0, level.getBlockState(plate.relative(Direction.EAST)).getValue(WeightedPressurePlateBlock.POWER));
        // Broken at either half, the whole door goes with one door dropped.
        assertEquals(List.of("1 play:copper_door"), mine(up.above()));
        assertTrue(level.getBlockState(up).isAir());
        hold("copper_door");
        click(base, Direction.UP);
        assertEquals(List.of("1 play:copper_door"), mine(up));
        assertTrue(level.getBlockState(up.above()).isAir());
    }

    @Test
    void j10Crackhammer() {
        var pos = new BlockPos(50, 0, 0);
        level.setBlock(pos, block("copper_block").defaultBlockState(), 3);
        // Five ores as one item entity resting on the block.
        var ores = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, stack("copper_ore", 5));
        level.addFreshEntity(ores);
        var hammer = hold("copper_crackhammer");
        // Without sneaking, crush_count 3 crushes three ores. Each gives two ingots by crush_ore,
        // so 6 ingots for 3 damage, leaving 2.
        click(pos, Direction.UP);
        // crush_count 3: three ores become six ingots for three durability; sneaking crushes the rest.
        assertEquals(2, ores.getItem().getCount());
        assertEquals(3, hammer.getDamageValue());
        player.setShiftKeyDown(true);
        // Sneaking crushes the remaining two: four ingots and two more damage, 5 in all.
        click(pos, Direction.UP);
        assertTrue(ores.isRemoved());
        assertEquals(5, hammer.getDamageValue());
        // Reverse string order puts "6 ..." before "4 ...".
        assertEquals(List.of("6 play:copper_ingot", "4 play:copper_ingot"), pickUp(pos.above()).stream().sorted(java.util.Comparator.reverseOrder()).toList());
        // Harvesting an ore gives its crushed result.
        level.setBlock(pos, block("copper_ore").defaultBlockState(), 3);
        // Mining the ore with the crackhammer drops its crushed result, two ingots.
        player.gameMode.destroyBlock(pos);
        assertEquals(List.of("2 play:copper_ingot"), pickUp(pos));
        assertEquals(7, hammer.getDamageValue()); // one for mining, one for crushing
    }

    @Test
    void j11MaterialTagPack() {
        var pickaxe = TagKey.create(Registries.BLOCK, ResourceLocation.parse("minecraft:mineable/pickaxe"));
        var items = TagKey.create(Registries.ITEM, ResourceLocation.parse("minecraft:incorrect_for_iron_tool"));
        // copper_block gets the pickaxe tag from the material's harvest_tags, and hard from its
        // template's tags.
        assertTrue(block("copper_block").defaultBlockState().is(pickaxe) && block("hard").defaultBlockState().is(pickaxe));
        // The same tag name checked as an item tag: hard's item carries it, copper_block's does
        // not.
        assertTrue(stack("hard", 1).is(items) && !stack("copper_block", 1).is(items));
        assertTrue(block("copper_block").defaultBlockState().requiresCorrectToolForDrops());
    }
}
