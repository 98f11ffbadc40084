// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** The vanilla blocks MMDLib names (AIR is the block registry's default). */
public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noCollission().replaceable().air()));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new Block(BlockBehaviour.Properties.of().noCollission()));
    public static final Block IRON_BLOCK = register("iron_block",
            new Block(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL)));

    // The grasses mmdlib's #mmdlib:scythe_harvestable names.
    public static final Block SHORT_GRASS = register("short_grass", new Block(BlockBehaviour.Properties.of().noCollission().replaceable()));
    /**
     * These are plain single blocks here. In vanilla, short grass and fern are TallGrassBlock,
     * while tall grass and large fern are two-block-high DoublePlantBlock.
     */
    public static final Block TALL_GRASS = register("tall_grass", new Block(BlockBehaviour.Properties.of().noCollission().replaceable()));
    public static final Block FERN = register("fern", new Block(BlockBehaviour.Properties.of().noCollission().replaceable()));
    public static final Block LARGE_FERN = register("large_fern", new Block(BlockBehaviour.Properties.of().noCollission().replaceable()));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }
}
