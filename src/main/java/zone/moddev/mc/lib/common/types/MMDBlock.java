/*
 * Describes a block entry loaded as data. The compact constructor checks required values, copies
 * tags and events into immutable collections, and ties an optional block item to the block's name
 * and material. Properties carries the block's behaviour values, checks their ranges, and reads
 * them through CODEC, filling any missing keys from DEFAULT.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** A loadable block entry, with an optional block item. */
public record MMDBlock(ResourceLocation name, ResourceLocation template, ResourceLocation material,
        ResourceLocation parent, String type, Properties properties, Set<ResourceLocation> tags,
        Map<String, ResourceLocation> events, MMDItem item) {
    /**
     * parent and item may be null; name, template, material and properties may not.
     */
    public MMDBlock {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(properties, "properties");
        if (type == null || type.isBlank()) throw new IllegalArgumentException("Block type must not be blank");
        // Set.copyOf and Map.copyOf reject null collections, elements, keys and values. Duplicate
        // tags collapse into one.
        tags = Set.copyOf(tags);
        events = Map.copyOf(events);
        events.keySet().forEach(event -> {
            if (event.isBlank()) throw new IllegalArgumentException("Event name must not be blank");
        });
        // Example: a block ns:copper_block with material ns:copper accepts an item with that same
        // name and material and rejects any other.
        if (item != null && (!item.name().equals(name) || !item.material().equals(material))) {
            throw new IllegalArgumentException("Block item must share its block's name and material");
        }
    }

    /** Block behaviour properties. */
    public record Properties(float hardness, float blastResistance, float friction, float speedFactor,
            float jumpFactor, int lightLevel, boolean requiresCorrectTool, boolean collision,
            boolean occlusion, boolean randomTicks, boolean replaceable, String sound, String mapColor) {
        /**
         * Supplies the value for every key FIELDS does not find. It is declared before FIELDS
         * because that codec reads DEFAULT's values while it is built, and with the order swapped
         * it would read a null.
         */
        public static final Properties DEFAULT = new Properties(1.5f, 6f, 0.6f, 1f, 1f, 0, false, true,
                true, false, false, "stone", "stone");

        public Properties {
            // && binds tighter than ||, so NaN and infinity fail, negatives fail, and exactly -1
            // passes. For example, 2.5 and -1 pass, while -0.5 fails.
            if (!Float.isFinite(hardness) || hardness < 0 && hardness != -1) {
                throw new IllegalArgumentException("Hardness must be nonnegative, or -1 for unbreakable");
            }
            nonnegative(blastResistance, "blast resistance");
            nonnegative(friction, "friction");
            nonnegative(speedFactor, "speed factor");
            nonnegative(jumpFactor, "jump factor");
            // The range is inclusive, so 0 and 15 pass; the codec's intRange applies the same
            // bounds while decoding.
            if (lightLevel < 0 || lightLevel > 15) throw new IllegalArgumentException("Light must be in 0..15");
            if (sound == null || sound.isBlank() || mapColor == null || mapColor.isBlank()) {
                throw new IllegalArgumentException("Sound and map color keys must not be blank");
            }
        }

        /**
         * Zero passes; negatives, NaN and infinities throw.
         */
        private static void nonnegative(float value, String name) {
            if (!Float.isFinite(value) || value < 0) throw new IllegalArgumentException("Invalid " + name);
        }

        private static final Codec<Properties> FIELDS = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.optionalFieldOf("hardness", DEFAULT.hardness).forGetter(Properties::hardness),
                Codec.FLOAT.optionalFieldOf("blast_resistance", DEFAULT.blastResistance)
                        .forGetter(Properties::blastResistance),
                Codec.FLOAT.optionalFieldOf("friction", DEFAULT.friction).forGetter(Properties::friction),
                Codec.FLOAT.optionalFieldOf("speed_factor", DEFAULT.speedFactor)
                        .forGetter(Properties::speedFactor),
                Codec.FLOAT.optionalFieldOf("jump_factor", DEFAULT.jumpFactor)
                        .forGetter(Properties::jumpFactor),
                Codec.intRange(0, 15).optionalFieldOf("light_level", DEFAULT.lightLevel)
                        .forGetter(Properties::lightLevel),
                Codec.BOOL.optionalFieldOf("requires_correct_tool", DEFAULT.requiresCorrectTool)
                        .forGetter(Properties::requiresCorrectTool),
                Codec.BOOL.optionalFieldOf("collision", DEFAULT.collision).forGetter(Properties::collision),
                Codec.BOOL.optionalFieldOf("occlusion", DEFAULT.occlusion).forGetter(Properties::occlusion),
                Codec.BOOL.optionalFieldOf("random_ticks", DEFAULT.randomTicks)
                        .forGetter(Properties::randomTicks),
                Codec.BOOL.optionalFieldOf("replaceable", DEFAULT.replaceable)
                        .forGetter(Properties::replaceable),
                Codec.STRING.optionalFieldOf("sound", DEFAULT.sound).forGetter(Properties::sound),
                Codec.STRING.optionalFieldOf("map_color", DEFAULT.mapColor).forGetter(Properties::mapColor)
        ).apply(i, Properties::new));

        /**
         * The constructor's checks throw during FIELDS.parse. Catching IllegalArgumentException
         * turns them into a failed DataResult carrying the message, so a hardness of -2 or a blank
         * sound fails decoding as data instead of throwing. Encoding writes JSON and wraps it as a
         * Dynamic for the passthrough codec to convert.
         */
        public static final Codec<Properties> CODEC = Codec.PASSTHROUGH.flatXmap(dynamic -> {
            try {
                return FIELDS.parse(dynamic);
            } catch (IllegalArgumentException exception) {
                return DataResult.error(exception::getMessage);
            }
        }, value -> FIELDS.encodeStart(JsonOps.INSTANCE, value).map(json -> new Dynamic<>(JsonOps.INSTANCE, json)));
    }
}
