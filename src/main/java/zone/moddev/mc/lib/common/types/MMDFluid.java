/*
 * Describes one fluid made from a material: its type settings, flow behaviour, textures, optional
 * liquid block and bucket item, named event hooks and the factory that builds it. The compact
 * constructor checks the required parts and ties the block and bucket to the fluid's own ID and
 * material, so any record that exists already satisfies those links. The nested records carry
 * codecs whose field fallbacks equal their DEFAULT constants. The ID helpers derive the flowing,
 * block and bucket IDs from the single name.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record MMDFluid(
        ResourceLocation name,
        ResourceLocation template,
        ResourceLocation material,
        ResourceLocation parent,
        TypeProperties typeProperties,
        FlowProperties flowProperties,
        Appearance appearance,
        MMDBlock block,
        MMDItem bucket,
        Map<String, ResourceLocation> events,
        ResourceLocation factory,
        FactoryData factoryData
) {
    /**
     * Shorter form that picks the factory mmdlib:flowing_fluid and FactoryData.EMPTY for fluids
     * that need no custom factory.
     */
    public MMDFluid(
            ResourceLocation name,
            ResourceLocation template,
            ResourceLocation material,
            ResourceLocation parent,
            TypeProperties typeProperties,
            FlowProperties flowProperties,
            Appearance appearance,
            MMDBlock block,
            MMDItem bucket,
            Map<String, ResourceLocation> events
    ) {
        this(name, template, material, parent, typeProperties, flowProperties, appearance, block, bucket, events,
                ResourceLocation.parse("mmdlib:flowing_fluid"), FactoryData.EMPTY);
    }

    /**
     * Runs for every instance however it is created; parent, block and bucket are not
     * null-checked, so a fluid may have neither a block nor a bucket.
     */
    public MMDFluid {
        Objects.requireNonNull(factory);
        Objects.requireNonNull(factoryData);
        Objects.requireNonNull(name);
        Objects.requireNonNull(template);
        Objects.requireNonNull(material);
        Objects.requireNonNull(typeProperties);
        Objects.requireNonNull(flowProperties);
        Objects.requireNonNull(appearance);
        // Replaces the argument with an immutable copy, so later changes to the caller's map do
        // not show here; a null map, key or value fails with NullPointerException.
        events = Map.copyOf(events);
        if (events.keySet().stream().anyMatch(String::isBlank)) {
            throw new IllegalArgumentException("Blank event name");
        }
        // A liquid block must use the fluid's own name and material and have no block item, so
        // fluid mod:acid needs block mod:acid.
        if (block != null && (!block.name().equals(name) || !block.material().equals(material) || block.item() != null)) {
            throw new IllegalArgumentException(
                    "Liquid block must share the fluid ID/material and have no block item");
        }
        // The bucket name is the fluid path plus _bucket, the same value bucketId() computes:
        // mod:acid needs bucket mod:acid_bucket, and its material must match too.
        if (bucket != null && (!bucket.name().equals(ResourceLocation.fromNamespaceAndPath(
                        name.getNamespace(),
                        name.getPath() + "_bucket"
                )) || !bucket.material().equals(material))) {
            throw new IllegalArgumentException("Bucket must share its fluid's material and use the bucket ID");
        }
    }

    public ResourceLocation typeId() {
        return name;
    }

    /**
     * The source fluid shares the type's ID; only the flowing variant gets a different one.
     */
    public ResourceLocation sourceId() {
        return name;
    }

    public ResourceLocation flowingId() {
        var path = name.getPath();
        // Puts flowing_ after the last slash and keeps any folder prefix: mod:fluids/acid gives
        // mod:fluids/flowing_acid, and for mod:acid lastIndexOf returns -1, so slash is 0 and the
        // result is mod:flowing_acid.
        var slash = path.lastIndexOf('/') + 1;
        return ResourceLocation.fromNamespaceAndPath(
                name.getNamespace(),
                path.substring(0, slash) + "flowing_" + path.substring(slash)
        );
    }

    /**
     * Null when there is no liquid block; otherwise the constructor has already made the block
     * share the fluid's name.
     */
    public ResourceLocation blockId() {
        return block == null ? null : name;
    }

    /**
     * Derived from the name even when bucket is null, so a non-null result does not mean a bucket
     * exists.
     */
    public ResourceLocation bucketId() {
        return ResourceLocation.fromNamespaceAndPath(name.getNamespace(), name.getPath() + "_bucket");
    }

    public record TypeProperties(
            int density,
            int viscosity,
            int temperature,
            int lightLevel,
            double motionScale,
            boolean canSwim,
            boolean canDrown,
            boolean canExtinguish,
            boolean supportsBoating,
            boolean canHydrate
    ) {
        /**
         * Holds the same values the codec uses for missing fields, so a JSON object with no fields
         * decodes to an equal value.
         */
        public static final TypeProperties DEFAULT = new TypeProperties(
                1000,
                1000,
                300,
                0,
                0.014,
                true,
                true,
                false,
                false,
                false
        );

        /**
         * Applies the codec's ranges to values built in code too, with lightLevel limited to
         * 0..15; density has no range check and may be negative.
         */
        public TypeProperties {
            if (viscosity < 0 || temperature < 0 || lightLevel < 0 || lightLevel > 15 || !Double.isFinite(motionScale) || motionScale < 0) {
                throw new IllegalArgumentException("Invalid fluid type properties");
            }
        }

        /**
         * Missing fields take the DEFAULT values; out-of-range input such as light_level 16 fails
         * as a DataResult error before the constructor is reached.
         */
        public static final Codec<TypeProperties> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("density", 1000).forGetter(TypeProperties::density),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("viscosity", 1000).forGetter(TypeProperties::viscosity),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("temperature", 300).forGetter(TypeProperties::temperature),
                Codec.intRange(0, 15).optionalFieldOf("light_level", 0).forGetter(TypeProperties::lightLevel),
                NONNEGATIVE.optionalFieldOf("motion_scale", 0.014).forGetter(TypeProperties::motionScale),
                Codec.BOOL.optionalFieldOf("can_swim", true).forGetter(TypeProperties::canSwim),
                Codec.BOOL.optionalFieldOf("can_drown", true).forGetter(TypeProperties::canDrown),
                Codec.BOOL.optionalFieldOf("can_extinguish", false).forGetter(TypeProperties::canExtinguish),
                Codec.BOOL.optionalFieldOf("supports_boating", false).forGetter(TypeProperties::supportsBoating),
                Codec.BOOL.optionalFieldOf("can_hydrate", false).forGetter(TypeProperties::canHydrate)
        ).apply(i, TypeProperties::new));
    }

    public record FlowProperties(
            int slopeFindDistance,
            int levelDecreasePerBlock,
            int tickRate,
            float explosionResistance,
            boolean canConvertToSource
    ) {
        /**
         * Same values as the codec's fallbacks below.
         */
        public static final FlowProperties DEFAULT = new FlowProperties(4, 1, 5, 100.0F, false);

        /**
         * levelDecreasePerBlock must be in 1..8, tickRate at least 1, and explosionResistance
         * finite and not negative.
         */
        public FlowProperties {
            if (slopeFindDistance < 0 || levelDecreasePerBlock < 1 || levelDecreasePerBlock > 8
                    || tickRate < 1 || !Float.isFinite(explosionResistance) || explosionResistance < 0) {
                throw new IllegalArgumentException("Invalid fluid flow properties");
            }
        }

        /**
         * Uses intRange and NONNEGATIVE_FLOAT to apply the constructor's ranges, so bad JSON fails
         * as a decode error; missing fields take the DEFAULT values.
         */
        public static final Codec<FlowProperties> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("slope_find_distance", 4).forGetter(FlowProperties::slopeFindDistance),
                Codec.intRange(1, 8).optionalFieldOf("level_decrease_per_block", 1).forGetter(FlowProperties::levelDecreasePerBlock),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("tick_rate", 5).forGetter(FlowProperties::tickRate),
                NONNEGATIVE_FLOAT.optionalFieldOf("explosion_resistance", 100.0F).forGetter(FlowProperties::explosionResistance),
                Codec.BOOL.optionalFieldOf("can_convert_to_source", false).forGetter(FlowProperties::canConvertToSource)
        ).apply(i, FlowProperties::new));
    }

    public record Appearance(
            ResourceLocation still,
            ResourceLocation flowing,
            Optional<ResourceLocation> overlay,
            int tint
    ) {
        /**
         * Vanilla water textures with no overlay; -1 is also the tint used when JSON leaves tint
         * out.
         */
        public static final Appearance DEFAULT = new Appearance(
                ResourceLocation.parse("minecraft:block/water_still"),
                ResourceLocation.parse("minecraft:block/water_flow"),
                Optional.empty(),
                -1
        );

        /**
         * tint is not range-checked; overlay must be an Optional, never null, and Optional.empty()
         * means no overlay.
         */
        public Appearance {
            Objects.requireNonNull(still);
            Objects.requireNonNull(flowing);
            Objects.requireNonNull(overlay);
        }

        /**
         * still and flowing fall back to DEFAULT's textures, which is declared above this codec; a
         * missing overlay decodes to Optional.empty().
         */
        public static final Codec<Appearance> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.optionalFieldOf("still", DEFAULT.still).forGetter(Appearance::still),
                ResourceLocation.CODEC.optionalFieldOf("flowing", DEFAULT.flowing).forGetter(Appearance::flowing),
                ResourceLocation.CODEC.optionalFieldOf("overlay").forGetter(Appearance::overlay),
                Codec.INT.optionalFieldOf("tint", -1).forGetter(Appearance::tint)
        ).apply(i, Appearance::new));
    }

    /**
     * Rejects NaN, infinities and negatives while decoding; used for motion_scale.
     */
    private static final Codec<Double> NONNEGATIVE = Codec.DOUBLE.validate(value -> Double.isFinite(value)
            && value >= 0 ? DataResult.success(value) : DataResult.error(() -> "Value must be finite and nonnegative"));
    /**
     * Float version of the same check, used for explosion_resistance.
     */
    private static final Codec<Float> NONNEGATIVE_FLOAT = Codec.FLOAT.validate(value -> Float.isFinite(value)
            && value >= 0
            ? DataResult.success(value)
            : DataResult.error(() -> "Value must be finite and nonnegative"));
}
