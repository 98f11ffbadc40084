/*
 * Starts the host once for the class on a mod with a coloured zinc material and a press machine,
 * then checks what the client side makes of them. The press has a piston model part, an arm hit
 * shape and a running sound, all tied to its main processor running. The first test reads the
 * item, block and fluid tints, the arrow's renderer and the bow's pull. The second feeds the press
 * on the server and, each tick, samples the client copy's quad count, hit shape and playing
 * sounds. Both tests share the static handle that start() sets.
 */
package zone.moddev.mc.lib.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zone.moddev.mc.lib.TestGame;
import zone.moddev.mc.lib.machine.neoforge.DefinedMachineEntity;
import zone.moddev.mc.lib.machine.neoforge.MachineContent;

/** Job J23: the client side of a start (tints, the conditional machine model, shapes and the running sound). */
class ClientSetupTest {
    /**
     * Static so JUnit makes one folder for the whole class; the written mod and the game folder
     * outlive each test.
     */
    @TempDir
    static Path dir;
    /**
     * Set once in start(); both tests reach events, levels, the server and the player through it.
     */
    static Launcher.Handle game;

    /**
     * Builds block model JSON with one cuboid from (x1,y1,z1) to (x2,y2,z2) in sixteenths, all six
     * faces on texture #all. Six faces bake to six quads, so the second test counts 6 quads for
     * the body alone and 12 with the piston added.
     */
    static String cube(int x1, int y1, int z1, int x2, int y2, int z2) {
        String face = "{\"texture\": \"#all\"}";
        return "{\"textures\": {\"all\": \"clienttest:block/steel\"}, \"elements\": [{\"from\": [" + x1 + ", " + y1 + ", " + z1 + "], \"to\": ["
                + x2 + ", " + y2 + ", " + z2 + "], \"faces\": {\"down\": " + face + ", \"up\": " + face + ", \"north\": " + face
                + ", \"south\": " + face + ", \"west\": " + face + ", \"east\": " + face + "}}]}";
    }

    @BeforeAll
    static void start() throws IOException {
        // The colour 3368652 is 0x3366cc in hex, the value the tint checks expect. The arm shape
        // 4..12 of 16 becomes the box 0.25..0.75 checked in the second test. The recipe turns one
        // zinc block into one zinc ingot.
        game = TestGame.start(dir, "clienttest",
                "mmdlib/material/zinc.json", "{\"hardness\": 5, \"strength\": 4, \"color\": 3368652, \"items\": \"ingot arrow bow\", \"blocks\": \"block\"}",
                "mmdlib/machine/press.xml", """
                        <machine xmlns="https://moddev.zone/mmdlib/screen" name="Press">
                          <recipe-type id="clienttest:pressing" name="Pressing"/>
                          <processor id="main" recipe-type="clienttest:pressing" running-sound="clienttest:hum"/>
                          <storage><items><slots id="input" count="1" mode="input"/><slots id="output" count="1" role="output" mode="output"/></items></storage>
                          <model base="clienttest:block/press_body"><part id="piston" model="clienttest:block/piston" when="$processors.main.running"/></model>
                          <shape id="arm" when="$processors.main.running" x1="4" y1="0" z1="4" x2="12" y2="16" z2="12"/>
                          <screen title="screen.clienttest.press"><hbox><placeholder name="machine" generator="mmdlib:processing"/></hbox></screen>
                        </machine>""",
                "assets/clienttest/models/block/press_body.json", cube(0, 0, 0, 16, 16, 16),
                "assets/clienttest/models/block/piston.json", cube(4, 16, 4, 12, 20, 12),
                "data/clienttest/recipe/pressing.json", "{\"type\": \"clienttest:pressing\", \"inputs\": {\"input\": [{\"items\": "
                        + "{\"item\": \"clienttest:zinc_block\"}}]}, \"outputs\": {\"output\": [{\"item\": {\"id\": \"clienttest:zinc_ingot\"}}]}, \"time\": 5}");
    }

    @Test
    void j23TintsArrowRendererAndBowPull() {
        // Tint index 0 gets the material colour; index 1 gives -1, which vanilla treats as no
        // tint.
        var colors = game.event(RegisterColorHandlersEvent.Item.class).getItemColors();
        var ingot = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("clienttest:zinc_ingot")));
        assertEquals(0x3366cc, colors.getColor(ingot, 0));
        assertEquals(-1, colors.getColor(ingot, 1));
        var block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("clienttest:zinc_block")).defaultBlockState();
        // The block colour is asked for with a null level and position, so the material's handler
        // must not need them.
        assertEquals(0x3366cc, game.event(RegisterColorHandlersEvent.Block.class).getBlockColors().getColor(block, null, null, 0));
        // The molten fluid (and its ghost) is tinted the material's colour, opaque
        var molten = BuiltInRegistries.FLUID.get(ResourceLocation.parse("clienttest:zinc_molten"));
        // The fluid tint is ARGB: the same 0x3366cc with alpha 0xFF in the top byte.
        assertEquals(0xFF3366cc, net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.of(molten).getTintColor());
        assertTrue(game.event(EntityRenderersEvent.RegisterRenderers.class).getEntityRenderers()
                .containsKey(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("clienttest:zinc_arrow"))));
        // The material's bow has vanilla's pull: none at rest, some while drawn
        var player = game.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("clienttest:zinc_bow"))));
        var bow = player.getMainHandItem();
        var pull = ItemProperties.getProperty(bow, ResourceLocation.withDefaultNamespace("pull"));
        // At rest the player is not using the bow, so the pull property reads 0.
        assertEquals(0, pull.call(bow, null, player, 0));
        player.startUsingItem(InteractionHand.MAIN_HAND);
        // Five player ticks raise the use duration the pull property reads, so it turns positive.
        for (int i = 0; i < 5; i++) player.tick();
        assertTrue(pull.call(bow, null, player, 0) > 0);
        // Stops the draw so the shared player is not left using the bow.
        player.stopUsingItem();
    }

    @Test
    void j23ConditionalPartShapeAndRunningSound() {
        var id = ResourceLocation.parse("clienttest:press");
        // Takes the baked model of the north-facing press from the baking result, keyed by its
        // variant string.
        BakedModel model = game.event(ModelEvent.ModifyBakingResult.class).getModels().get(new ModelResourceLocation(id, "facing=north"));
        BlockPos pos = new BlockPos(2, 64, 2);
        // Flag UPDATE_ALL sends the change to clients as well, so the client level gets its own
        // copy of the press.
        game.level().setBlock(pos, MachineContent.block(id).defaultBlockState(), Block.UPDATE_ALL);
        var machine = (DefinedMachineEntity) game.level().getBlockEntity(pos);
        Level client = Minecraft.getInstance().level;
        var seen = new ArrayList<String>();
        // Twenty ticks give room for the press to sit idle, take two zinc blocks, run, and go idle
        // again.
        for (int tick = 0; tick < 20; tick++) {
            // At tick 2, puts two zinc blocks into slot 0, the input, without simulating.
            if (tick == 2) machine.screenItems().insertItem(0, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("clienttest:zinc_block")), 2), false);
            game.server().tickServer(() -> true);
            // What the client draws: the baked model's quads with the client machine's model data, its hit shape, its sounds.
            var mirror = (DefinedMachineEntity) client.getBlockEntity(pos);
            // The client copy's model data decides whether the baked model adds the piston part.
            var data = model.getModelData(client, pos, mirror.getBlockState(), mirror.getModelData());
            // Passing a null side returns the unculled quads. "arm" means the hit shape is exactly
            // the arm's box, which only holds while running. "hum" means the sound manager plays
            // something.
            String look = model.getQuads(mirror.getBlockState(), null, RandomSource.create(), data, null).size() + " quads, "
                    + (client.getBlockState(pos).getShape(client, pos).toAabbs().equals(List.of(new AABB(0.25, 0, 0.25, 0.75, 1, 0.75))) ? "arm" : "block")
                    + (Minecraft.getInstance().getSoundManager().playing().isEmpty() ? "" : ", hum");
            // Adds a look only when it differs from the last one, so the list holds the changes
            // and not one entry per tick.
            if (seen.isEmpty() || !seen.getLast().equals(look)) seen.add(look);
        }
        // Exactly one running phase: the two blocks run back to back without an idle look between
        // them.
        assertEquals(List.of("6 quads, block", "12 quads, arm, hum", "6 quads, block"), seen);
        // Output slot 1 holds two ingots, one for each zinc block.
        assertEquals(2, machine.screenItems().getStackInSlot(1).getCount());
    }
}
