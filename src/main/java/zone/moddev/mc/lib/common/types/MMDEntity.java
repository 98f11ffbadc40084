/*
 * Describes an entity type loaded as data. The compact constructor rejects null required values,
 * bad sizes and bad intervals, copies events into an immutable map, and rejects blank event names.
 */
package zone.moddev.mc.lib.common.types;

import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobCategory;

/** A loadable entity type. */
public record MMDEntity(ResourceLocation name, ResourceLocation template, ResourceLocation material,
        ResourceLocation parent, ResourceLocation factory, MobCategory category, float width, float height,
        int trackingRange, int updateInterval, boolean save, boolean summon, boolean fireImmune,
        FactoryData factoryData, Map<String, ResourceLocation> events) {
    /**
     * parent is not checked and may be null. events may not be null, because Map.copyOf rejects
     * it.
     */
    public MMDEntity {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(factory, "factory");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(factoryData, "factoryData");
        validateDimensions(width, height);
        // A tracking range of 0 passes, but the update interval must be at least 1.
        if (trackingRange < 0 || updateInterval < 1) {
            throw new IllegalArgumentException("Tracking range must be nonnegative and update interval positive");
        }
        events = Map.copyOf(events);
        if (events.keySet().stream().anyMatch(String::isBlank)) {
            throw new IllegalArgumentException("Entity event names must not be blank");
        }
    }

    /**
     * Zero passes, so 0.6 by 1.8 and 0 by 0 are both accepted, while a negative, NaN or infinite
     * value in either dimension throws.
     */
    public static void validateDimensions(float width, float height) {
        if (!Float.isFinite(width) || !Float.isFinite(height) || width < 0 || height < 0) {
            throw new IllegalArgumentException("Entity dimensions must be finite and nonnegative");
        }
    }
}
