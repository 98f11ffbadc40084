/*
 * Contract for one block-entity kind. blockEntityClass must be exactly the class that create
 * returns, because the registry compares classes by identity and casts. settingsCodec decodes the
 * definition's factory data. create must build its entity from the given type, position and state.
 * A null ticker means the entity does not tick.
 */
package zone.moddev.mc.lib.common.factories;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import zone.moddev.mc.lib.common.types.MMDBlockEntity;

/** Creates block entities of one class from MMDBlockEntity data and decoded settings. */
public interface BlockEntityFactory<E extends BlockEntity, S> {
    Class<E> blockEntityClass();
    Codec<S> settingsCodec();
    E create(BlockEntityType<E> type, BlockPos position, BlockState state, MMDBlockEntity definition, S settings);

    default BlockEntityTicker<E> ticker(Level level, MMDBlockEntity definition, S settings) {
        return null;
    }
}
