/*
 * Keeps entity factories by ID and turns entity definitions into EntityType builders. register
 * stores a factory and rejects duplicate IDs. prepare looks up the factory named by the definition
 * and requires its class to equal the requested one. It then decodes the factory data into
 * settings and wraps create in a checking constructor. The resulting Prepared applies the
 * definition's size, tracking, interval and flags, then lets the factory adjust the builder before
 * building.
 */
package zone.moddev.mc.lib.common.factories;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import zone.moddev.mc.lib.common.types.MMDEntity;

/** Registry that validates entity factories and prepares entity types from definitions. */
public final class EntityFactories {
    /**
     * Concurrent map; putIfAbsent below makes duplicate detection atomic across threads.
     */
    private final ConcurrentHashMap<ResourceLocation, EntityFactory<?, ?>> factories = new ConcurrentHashMap<>();

    public <E extends Entity, S> void register(ResourceLocation id, EntityFactory<E, S> factory) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(factory, "factory");
        Objects.requireNonNull(factory.entityClass(), "entityClass");
        Objects.requireNonNull(factory.settingsCodec(), "settingsCodec");
        if (factories.putIfAbsent(id, factory) != null) {
            throw new IllegalArgumentException("Entity factory already registered: " + id);
        }
    }

    public <E extends Entity> Prepared<E> prepare(MMDEntity definition, Class<E> expectedClass) {
        return prepare(definition, expectedClass, JsonOps.INSTANCE);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> Prepared<E> prepare(MMDEntity definition, Class<E> expectedClass,
            DynamicOps<JsonElement> ops) {
        EntityFactory<?, ?> factory = factories.get(definition.factory());
        if (factory == null) throw new IllegalArgumentException("Unknown entity factory: " + definition.factory());
        // The class check runs before decoding, so a wrong class fails even when the factory data
        // is valid.
        return prepareCaptured(definition, checked(factory, expectedClass), ops);
    }

    private static <E extends Entity> EntityFactory<E, ?> checked(EntityFactory<?, ?> factory,
            Class<E> expectedClass) {
        // Class.equals is identity, so a factory for a subclass does not satisfy a request for its
        // superclass.
        if (!Objects.requireNonNull(expectedClass).equals(factory.entityClass())) {
            throw new IllegalArgumentException("Entity factory produces " + factory.entityClass().getName()
                    + ", requested " + expectedClass.getName());
        }
        // After the check, the cast narrows only the wildcard to the requested entity type.
        return (EntityFactory<E, ?>) factory;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Entity, S> Prepared<E> prepareCaptured(MMDEntity definition,
            EntityFactory<E, S> factory, DynamicOps<JsonElement> ops) {
        // Undecodable factory data throws here with the definition name and factory ID prepended.
        S settings = definition.factoryData().decode(factory.settingsCodec(), ops)
                .getOrThrow(message -> new IllegalArgumentException(definition.name() + " factory "
                        + definition.factory() + ": " + message));
        Class<E> entityClass = factory.entityClass();
        EntityType.EntityFactory<E> constructor = (type, level) -> {
            E entity = entityClass.cast(Objects.requireNonNull(
                    factory.create(type, level, definition, settings), "Entity factory returned null"));
            // Type and level are compared by identity, so an entity built for another type or
            // level is rejected.
            if (entity.getType() != type || entity.level() != level) {
                throw new IllegalStateException("Entity factory must use the supplied type and level: "
                        + definition.factory());
            }
            return entity;
        };
        // The configure step closes over the definition and decoded settings, so buildType needs
        // no settings type.
        return new Prepared<>(definition, entityClass, constructor,
                builder -> factory.configureType(builder, definition, settings));
    }

    public static final class Prepared<E extends Entity> {
        private final MMDEntity definition;
        private final Class<E> entityClass;
        private final EntityType.EntityFactory<E> constructor;
        private final Consumer<EntityType.Builder<E>> configure;

        private Prepared(MMDEntity definition, Class<E> entityClass, EntityType.EntityFactory<E> constructor,
                Consumer<EntityType.Builder<E>> configure) {
            this.definition = definition;
            this.entityClass = entityClass;
            this.constructor = constructor;
            this.configure = configure;
        }

        public MMDEntity definition() { return definition; }
        public Class<E> entityClass() { return entityClass; }

        /**
         * Each call builds a new EntityType from the definition values.
         */
        public EntityType<E> buildType() {
            EntityType.Builder<E> builder = EntityType.Builder.of(constructor, definition.category())
                    .sized(definition.width(), definition.height())
                    .clientTrackingRange(definition.trackingRange())
                    .updateInterval(definition.updateInterval());
            // Negated flags: save false calls noSave, and summon false calls noSummon; fireImmune
            // is applied only when true.
            if (!definition.save()) builder.noSave();
            if (!definition.summon()) builder.noSummon();
            if (definition.fireImmune()) builder.fireImmune();
            // Runs after the definition-driven setup, so the factory's configureType can override
            // any of those values.
            configure.accept(builder);
            // The definition name's string form is passed as the type ID to build.
            return builder.build(definition.name().toString());
        }
    }
}
