/*
 * Builds immutable entity definitions (MMDEntity) from a reusable template bound to a material. It
 * uses the same copy-on-write scheme as the block builder: each setter validates its argument and
 * returns a new EntityBuilder over a copied enum-keyed map. Unset values are resolved to defaults
 * only in build(). The registry name is always derived from the material and template names and
 * cannot be overridden. build() requires a name, a material and a factory ID.
 */
package zone.moddev.mc.lib.common.builders;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobCategory;

import zone.moddev.mc.lib.common.types.FactoryData;
import zone.moddev.mc.lib.common.types.MMDEntity;

public final class EntityBuilder extends Builder<MMDEntity, EntityBuilder> {

    /**
     * Empty shared starting point. Because builders are never mutated, every chain can safely
     * start from it.
     */
    public static final EntityBuilder INSTANCE = new EntityBuilder(Map.of());

    private enum Key {
        NAME,
        MATERIAL,
        PARENT,
        FACTORY,
        CATEGORY,
        WIDTH,
        HEIGHT,
        TRACKING,
        INTERVAL,
        SAVE,
        SUMMON,
        FIRE_IMMUNE,
        DATA,
        EVENTS
    }

    private final Map<Key, Object> values;

    private EntityBuilder(Map<Key, Object> values) {
        this.values = Map.copyOf(values);
    }

    public static EntityBuilder create() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private <T> T value(Key key, T fallback) {
        // The cast is unchecked. A type mismatch surfaces as ClassCastException at the caller's
        // use of the result.
        return (T) values.getOrDefault(key, fallback);
    }

    // Builders are immutable: every change yields a new builder with the updated value.
    private EntityBuilder with(Key key, Object value) {
        EnumMap<Key, Object> next = new EnumMap<>(Key.class);
        next.putAll(values);
        // Rejects null with the key name as the message, so absent keys are the only "unset"
        // state.
        next.put(key, Objects.requireNonNull(value, key.name()));
        return new EntityBuilder(next);
    }

    @Override
    public EntityBuilder setName(ResourceLocation name) {
        return with(Key.NAME, name);
    }

    @Override
    public EntityBuilder setName(String name) {
        return setName(ResourceLocation.parse(name));
    }

    public ResourceLocation getTemplateName() {
        return value(Key.NAME, null);
    }

    public ResourceLocation getMaterialName() {
        return value(Key.MATERIAL, null);
    }

    public EntityBuilder forMaterial(ResourceLocation material) {
        return with(Key.MATERIAL, material);
    }

    public EntityBuilder forMaterial(String material) {
        return forMaterial(ResourceLocation.parse(material));
    }

    @Override
    public ResourceLocation getRegistryName() {
        ResourceLocation template = getTemplateName();
        ResourceLocation material = getMaterialName();
        // Returns null until both names are set. For example, material mmd:iron with template
        // mmd:golem gives mmd:iron_golem, and the template's namespace is dropped.
        if (template == null || material == null) return null;
        return ResourceLocation.fromNamespaceAndPath(
                material.getNamespace(), material.getPath() + "_" + template.getPath()
        );
    }

    @Override
    public EntityBuilder setParent(ResourceLocation parent) {
        return with(Key.PARENT, parent);
    }

    public EntityBuilder setFactory(ResourceLocation factory) {
        return with(Key.FACTORY, factory);
    }

    public EntityBuilder setFactory(String factory) {
        return setFactory(ResourceLocation.parse(factory));
    }

    public EntityBuilder setFactoryData(FactoryData data) {
        return with(Key.DATA, data);
    }

    public EntityBuilder setCategory(MobCategory category) {
        return with(Key.CATEGORY, category);
    }

    public EntityBuilder setDimensions(float width, float height) {
        // The dimension check is delegated to MMDEntity, so builder and entity share one rule.
        // Both values are then stored through two chained copies.
        MMDEntity.validateDimensions(width, height);
        return with(Key.WIDTH, width).with(Key.HEIGHT, height);
    }

    public EntityBuilder setTrackingRange(int range) {
        // Zero is accepted, and only negative ranges fail.
        if (range < 0) throw new IllegalArgumentException("Tracking range must not be negative");
        return with(Key.TRACKING, range);
    }

    public EntityBuilder setUpdateInterval(int ticks) {
        // The interval must be at least one tick, so 0 fails.
        if (ticks < 1) throw new IllegalArgumentException("Update interval must be positive");
        return with(Key.INTERVAL, ticks);
    }

    public EntityBuilder setSave(boolean save) {
        return with(Key.SAVE, save);
    }

    public EntityBuilder setSummon(boolean summon) {
        return with(Key.SUMMON, summon);
    }

    public EntityBuilder setFireImmune(boolean immune) {
        return with(Key.FIRE_IMMUNE, immune);
    }

    @Override
    public EntityBuilder setEventMap(Map<String, ResourceLocation> events) {
        // Validates every entry before storing anything. A blank event name throws
        // IllegalArgumentException, and a null name or action throws NullPointerException.
        events.forEach((event, action) -> {
            if (event.isBlank()) throw new IllegalArgumentException("Event name must not be blank");
            Objects.requireNonNull(action, "event action");
        });
        return with(Key.EVENTS, Map.copyOf(events));
    }

    public MMDEntity buildFor(ResourceLocation material) {
        // Binds the material on a new builder, so this template is left unbound for reuse.
        return forMaterial(material).build();
    }

    @Override
    public MMDEntity build() {
        if (getTemplateName() == null) throw new IllegalStateException("Entity template needs a name");
        if (getMaterialName() == null) throw new IllegalStateException("Entity template must be bound to a material");
        ResourceLocation factory = value(Key.FACTORY, null);
        // The factory has no default, unlike the other fields, so it must be set explicitly.
        if (factory == null) throw new IllegalStateException("Entity template needs a factory ID");
        // Defaults for unset values: MobCategory.MISC, 0.5 by 0.5 size, tracking range 4, update
        // interval 3, saved and summonable, not fire immune, FactoryData.EMPTY and no events.
        return new MMDEntity(
                getRegistryName(), getTemplateName(), getMaterialName(), value(Key.PARENT, null),
                factory, value(Key.CATEGORY, MobCategory.MISC), value(Key.WIDTH, 0.5f),
                value(Key.HEIGHT, 0.5f), value(Key.TRACKING, 4), value(Key.INTERVAL, 3),
                value(Key.SAVE, true), value(Key.SUMMON, true), value(Key.FIRE_IMMUNE, false),
                value(Key.DATA, FactoryData.EMPTY), value(Key.EVENTS, Map.of())
        );
    }
}
