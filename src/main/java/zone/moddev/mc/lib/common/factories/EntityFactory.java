/*
 * Contract for one entity kind; entityClass must equal the class create returns, and create must
 * use the given type and level.
 */
package zone.moddev.mc.lib.common.factories;

import com.mojang.serialization.Codec;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import zone.moddev.mc.lib.common.types.MMDEntity;

/** Creates entities of one class from MMDEntity data and decoded settings. */
public interface EntityFactory<E extends Entity, S> {
    Class<E> entityClass();
    Codec<S> settingsCodec();
    E create(EntityType<E> type, Level level, MMDEntity definition, S settings);

    /**
     * Runs last in buildType, after defaults from the definition; the default changes nothing.
     */
    default void configureType(EntityType.Builder<E> builder, MMDEntity definition, S settings) { }
}
