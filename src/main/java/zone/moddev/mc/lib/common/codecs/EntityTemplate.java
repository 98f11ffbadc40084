/*
 * Describes an entity from JSON and converts it into an EntityBuilder. FIELDS requires only
 * factory. Every other field has a default: category MISC, size 0.5 by 0.5, tracking range 4,
 * update interval 3, save and summon on, not fire immune, and empty factory data and events. Range
 * checks happen in the field codecs, and CODEC then runs toBuilder so any IllegalArgumentException
 * the builder throws becomes a decode error.
 */
package zone.moddev.mc.lib.common.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobCategory;

import zone.moddev.mc.lib.common.builders.EntityBuilder;
import zone.moddev.mc.lib.common.types.FactoryData;

/** Entity JSON template; name and parent are optional. */
public record EntityTemplate(
    Optional<ResourceLocation> name,
    Optional<ResourceLocation> parent,
    ResourceLocation factory,
    MobCategory category,
    float width,
    float height,
    int trackingRange,
    int updateInterval,
    boolean save,
    boolean summon,
    boolean fireImmune,
    FactoryData factoryData,
    Map<String, ResourceLocation> events
) {
    /** Defensively copies decoded event bindings. */
    public EntityTemplate {
        // Map.copyOf gives an unmodifiable copy and throws NullPointerException on a null map, key
        // or value.
        events = Map.copyOf(events);
    }

    /**
     * Width and height must be finite and at least zero. NaN, infinities and values such as -1.0
     * fail, while 0 passes. The check runs on encoding as well as decoding.
     */
    private static final Codec<Float> DIMENSION = Codec.FLOAT.validate(value -> Float.isFinite(value)
        && value >= 0 ? DataResult.success(value)
        : DataResult.error(() -> "Entity dimensions must be finite and nonnegative"));

    /**
     * Tracking range accepts 0 upward, but update interval starts at 1, so "update_interval": 0 is
     * rejected while decoding.
     */
    private static final Codec<EntityTemplate> FIELDS = RecordCodecBuilder.create(i -> i.group(
        ResourceLocation.CODEC.optionalFieldOf("name").forGetter(EntityTemplate::name),
        ResourceLocation.CODEC.optionalFieldOf("parent").forGetter(EntityTemplate::parent),
        ResourceLocation.CODEC.fieldOf("factory").forGetter(EntityTemplate::factory),
        MobCategory.CODEC.optionalFieldOf("category", MobCategory.MISC).forGetter(EntityTemplate::category),
        DIMENSION.optionalFieldOf("width", 0.5F).forGetter(EntityTemplate::width),
        DIMENSION.optionalFieldOf("height", 0.5F).forGetter(EntityTemplate::height),
        Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("tracking_range", 4)
            .forGetter(EntityTemplate::trackingRange),
        Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("update_interval", 3)
            .forGetter(EntityTemplate::updateInterval),
        Codec.BOOL.optionalFieldOf("save", true).forGetter(EntityTemplate::save),
        Codec.BOOL.optionalFieldOf("summon", true).forGetter(EntityTemplate::summon),
        Codec.BOOL.optionalFieldOf("fire_immune", false).forGetter(EntityTemplate::fireImmune),
        FactoryData.CODEC.optionalFieldOf("factory_data", FactoryData.EMPTY)
            .forGetter(EntityTemplate::factoryData),
        Codec.unboundedMap(Codec.STRING, ResourceLocation.CODEC).optionalFieldOf("events", Map.of())
            .forGetter(EntityTemplate::events)
    ).apply(i, EntityTemplate::new));

    /** JSON codec that rejects values the builder refuses. */
    public static final Codec<EntityTemplate> CODEC = FIELDS.validate(value -> {
        // toBuilder is called only for its checks, and the builder it returns is discarded. Errors
        // other than IllegalArgumentException are not caught here.
        try {
            value.toBuilder();
            return DataResult.success(value);
        } catch (IllegalArgumentException ex) {
            return DataResult.error(ex::getMessage);
        }
    });

    /** Converts this template to a builder. */
    public EntityBuilder toBuilder() {
        // Width and height reach the builder through a single setDimensions call, after DIMENSION
        // has already checked each value on its own.
        EntityBuilder b = EntityBuilder.create()
            .setFactory(factory)
            .setCategory(category)
            .setDimensions(width, height)
            .setTrackingRange(trackingRange)
            .setUpdateInterval(updateInterval)
            .setSave(save)
            .setSummon(summon)
            .setFireImmune(fireImmune)
            .setFactoryData(factoryData)
            .setEventMap(events);
        // Name and parent are the only conditional settings and are left unset on the builder when
        // absent.
        if (name.isPresent()) b = b.setName(name.get());
        if (parent.isPresent()) b = b.setParent(parent.get());
        return b;
    }
}
