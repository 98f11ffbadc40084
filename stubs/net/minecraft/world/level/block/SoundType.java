// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** Block sound sets are looked up by constant name (MMD "sound"): vanilla's sets, each over its block.<name>.* events. */
public class SoundType {
    /**
     * Vanilla's EMPTY uses the single empty sound event for all five actions, not block.empty.*
     * ids.
     */
    public static final SoundType EMPTY = vanilla("empty");
    public static final SoundType WOOD = vanilla("wood");
    public static final SoundType GRAVEL = vanilla("gravel");
    public static final SoundType GRASS = vanilla("grass");
    /**
     * Vanilla's lily pad uses the big dripleaf break, step, hit and fall events and has only its
     * own place event.
     */
    public static final SoundType LILY_PAD = vanilla("lily_pad");
    public static final SoundType STONE = vanilla("stone");
    public static final SoundType METAL = vanilla("metal", 1.0F, 1.5F);
    public static final SoundType GLASS = vanilla("glass");
    public static final SoundType WOOL = vanilla("wool");
    public static final SoundType SAND = vanilla("sand");
    public static final SoundType SNOW = vanilla("snow");
    public static final SoundType POWDER_SNOW = vanilla("powder_snow");
    public static final SoundType LADDER = vanilla("ladder");
    public static final SoundType ANVIL = vanilla("anvil", 0.3F, 1.0F);
    public static final SoundType SLIME_BLOCK = vanilla("slime_block");
    public static final SoundType HONEY_BLOCK = vanilla("honey_block");
    public static final SoundType WET_GRASS = vanilla("wet_grass");
    public static final SoundType CORAL_BLOCK = vanilla("coral_block");
    public static final SoundType BAMBOO = vanilla("bamboo");
    public static final SoundType BAMBOO_SAPLING = vanilla("bamboo_sapling");
    public static final SoundType SCAFFOLDING = vanilla("scaffolding");
    /**
     * Vanilla's sweet berry bush takes its step, hit and fall events from grass.
     */
    public static final SoundType SWEET_BERRY_BUSH = vanilla("sweet_berry_bush");
    /**
     * Vanilla's crop uses the grass step, hit and fall events and a planted sound for placement,
     * not block.crop.* ids for those actions.
     */
    public static final SoundType CROP = vanilla("crop");
    public static final SoundType HARD_CROP = vanilla("hard_crop");
    public static final SoundType VINE = vanilla("vine");
    public static final SoundType NETHER_WART = vanilla("nether_wart");
    public static final SoundType LANTERN = vanilla("lantern");
    public static final SoundType STEM = vanilla("stem");
    public static final SoundType NYLIUM = vanilla("nylium");
    public static final SoundType FUNGUS = vanilla("fungus");
    public static final SoundType ROOTS = vanilla("roots");
    public static final SoundType SHROOMLIGHT = vanilla("shroomlight");
    public static final SoundType WEEPING_VINES = vanilla("weeping_vines");
    public static final SoundType TWISTING_VINES = vanilla("twisting_vines");
    public static final SoundType SOUL_SAND = vanilla("soul_sand");
    public static final SoundType SOUL_SOIL = vanilla("soul_soil");
    public static final SoundType BASALT = vanilla("basalt");
    public static final SoundType WART_BLOCK = vanilla("wart_block");
    public static final SoundType NETHERRACK = vanilla("netherrack");
    public static final SoundType NETHER_BRICKS = vanilla("nether_bricks");
    public static final SoundType NETHER_SPROUTS = vanilla("nether_sprouts");
    public static final SoundType NETHER_ORE = vanilla("nether_ore");
    public static final SoundType BONE_BLOCK = vanilla("bone_block");
    public static final SoundType NETHERITE_BLOCK = vanilla("netherite_block");
    public static final SoundType ANCIENT_DEBRIS = vanilla("ancient_debris");
    public static final SoundType LODESTONE = vanilla("lodestone");
    public static final SoundType CHAIN = vanilla("chain");
    public static final SoundType NETHER_GOLD_ORE = vanilla("nether_gold_ore");
    public static final SoundType GILDED_BLACKSTONE = vanilla("gilded_blackstone");
    public static final SoundType CANDLE = vanilla("candle");
    public static final SoundType AMETHYST = vanilla("amethyst");
    public static final SoundType AMETHYST_CLUSTER = vanilla("amethyst_cluster");
    public static final SoundType SMALL_AMETHYST_BUD = vanilla("small_amethyst_bud");
    public static final SoundType MEDIUM_AMETHYST_BUD = vanilla("medium_amethyst_bud");
    public static final SoundType LARGE_AMETHYST_BUD = vanilla("large_amethyst_bud");
    public static final SoundType TUFF = vanilla("tuff");
    public static final SoundType TUFF_BRICKS = vanilla("tuff_bricks");
    public static final SoundType POLISHED_TUFF = vanilla("polished_tuff");
    public static final SoundType CALCITE = vanilla("calcite");
    public static final SoundType DRIPSTONE_BLOCK = vanilla("dripstone_block");
    public static final SoundType POINTED_DRIPSTONE = vanilla("pointed_dripstone");
    public static final SoundType COPPER = vanilla("copper");
    public static final SoundType COPPER_BULB = vanilla("copper_bulb");
    public static final SoundType COPPER_GRATE = vanilla("copper_grate");
    public static final SoundType CAVE_VINES = vanilla("cave_vines");
    public static final SoundType SPORE_BLOSSOM = vanilla("spore_blossom");
    public static final SoundType AZALEA = vanilla("azalea");
    public static final SoundType FLOWERING_AZALEA = vanilla("flowering_azalea");
    public static final SoundType MOSS_CARPET = vanilla("moss_carpet");
    public static final SoundType PINK_PETALS = vanilla("pink_petals");
    public static final SoundType MOSS = vanilla("moss");
    public static final SoundType BIG_DRIPLEAF = vanilla("big_dripleaf");
    public static final SoundType SMALL_DRIPLEAF = vanilla("small_dripleaf");
    public static final SoundType ROOTED_DIRT = vanilla("rooted_dirt");
    public static final SoundType HANGING_ROOTS = vanilla("hanging_roots");
    public static final SoundType AZALEA_LEAVES = vanilla("azalea_leaves");
    public static final SoundType SCULK_SENSOR = vanilla("sculk_sensor");
    public static final SoundType SCULK_CATALYST = vanilla("sculk_catalyst");
    public static final SoundType SCULK = vanilla("sculk");
    public static final SoundType SCULK_VEIN = vanilla("sculk_vein");
    public static final SoundType SCULK_SHRIEKER = vanilla("sculk_shrieker");
    public static final SoundType GLOW_LICHEN = vanilla("glow_lichen");
    public static final SoundType DEEPSLATE = vanilla("deepslate");
    public static final SoundType DEEPSLATE_BRICKS = vanilla("deepslate_bricks");
    public static final SoundType DEEPSLATE_TILES = vanilla("deepslate_tiles");
    public static final SoundType POLISHED_DEEPSLATE = vanilla("polished_deepslate");
    public static final SoundType FROGLIGHT = vanilla("froglight");
    public static final SoundType FROGSPAWN = vanilla("frogspawn");
    public static final SoundType MANGROVE_ROOTS = vanilla("mangrove_roots");
    public static final SoundType MUDDY_MANGROVE_ROOTS = vanilla("muddy_mangrove_roots");
    public static final SoundType MUD = vanilla("mud");
    public static final SoundType MUD_BRICKS = vanilla("mud_bricks");
    public static final SoundType PACKED_MUD = vanilla("packed_mud");
    public static final SoundType HANGING_SIGN = vanilla("hanging_sign");
    public static final SoundType NETHER_WOOD_HANGING_SIGN = vanilla("nether_wood_hanging_sign");
    public static final SoundType BAMBOO_WOOD_HANGING_SIGN = vanilla("bamboo_wood_hanging_sign");
    public static final SoundType BAMBOO_WOOD = vanilla("bamboo_wood");
    public static final SoundType NETHER_WOOD = vanilla("nether_wood");
    public static final SoundType CHERRY_WOOD = vanilla("cherry_wood");
    public static final SoundType CHERRY_SAPLING = vanilla("cherry_sapling");
    public static final SoundType CHERRY_LEAVES = vanilla("cherry_leaves");
    public static final SoundType CHERRY_WOOD_HANGING_SIGN = vanilla("cherry_wood_hanging_sign");
    public static final SoundType CHISELED_BOOKSHELF = vanilla("chiseled_bookshelf");
    public static final SoundType SUSPICIOUS_SAND = vanilla("suspicious_sand");
    public static final SoundType SUSPICIOUS_GRAVEL = vanilla("suspicious_gravel");
    public static final SoundType DECORATED_POT = vanilla("decorated_pot");
    public static final SoundType DECORATED_POT_CRACKED = vanilla("decorated_pot_cracked");
    public static final SoundType TRIAL_SPAWNER = vanilla("trial_spawner");
    public static final SoundType SPONGE = vanilla("sponge");
    public static final SoundType WET_SPONGE = vanilla("wet_sponge");
    public static final SoundType VAULT = vanilla("vault");
    public static final SoundType HEAVY_CORE = vanilla("heavy_core");
    public static final SoundType COBWEB = vanilla("cobweb");
    public static final SoundType SPAWNER = vanilla("spawner");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType vanilla(String name) {
        return vanilla(name, 1.0F, 1.0F);
    }

    private static SoundType vanilla(String name, float volume, float pitch) {
        return new SoundType(volume, pitch, event(name, "break"), event(name, "step"), event(name, "place"),
                event(name, "hit"), event(name, "fall"));
    }

    /**
     * Every id here is built as minecraft:block.<name>.<action>. Vanilla's sets take SoundEvents
     * constants, some borrowed from other blocks, so an id built here may name a sound vanilla
     * does not have.
     */
    private static SoundEvent event(String name, String action) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "block." + name + "." + action));
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getStepSound() { return stepSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
    public SoundEvent getFallSound() { return fallSound; }
}
