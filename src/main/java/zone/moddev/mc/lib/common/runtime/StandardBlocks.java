/*
 * Block classes for generated material parts. Plain forwards step-on and random-tick events to a
 * BlockHooks after vanilla handling, and Bookshelf reports a fixed enchanting power.
 * DetectorPressurePlate emits a redstone signal based on a Detects filter, which Detects.of builds
 * from the part's factory JSON.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;

import zone.moddev.mc.lib.common.types.MaterialPart;

public final class StandardBlocks {

    private StandardBlocks() {}

    public static class Plain extends Block {
        private final BlockHooks hooks;

        public Plain(BlockBehaviour.Properties properties, BlockHooks hooks) {
            super(properties);
            this.hooks = hooks;
        }

        @Override
        public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
            super.stepOn(level, pos, state, entity);
            hooks.steppedOn(level, pos, state, entity);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Called only when the block's properties enable random ticks, as
            // RuntimeProperties.block does for definitions that ask for them.
            super.randomTick(state, level, pos, random);
            hooks.randomTick(level, pos, state);
        }
    }

    public static class Bookshelf extends Block {
        public Bookshelf(BlockBehaviour.Properties properties) {
            super(properties);
        }

        /**
         * Returns 1 for every state and position, whatever the block's material.
         */
        public float getEnchantPowerBonus(BlockState state, LevelReader level, BlockPos pos) {
            return 1f;
        }
    }

    public record Detects(Predicate<Entity> filter) {
        public static Optional<Detects> of(MaterialPart part) {
            var data = part.factoryData().json();
            // Factory data that is not a JSON object, or has no "detects" key, yields an empty
            // result rather than an error.
            if (!data.isJsonObject() || !data.getAsJsonObject().has("detects")) {
                return Optional.empty();
            }
            var value = data.getAsJsonObject().get("detects").getAsString();
            // A leading '#' names an entity type tag. For "#mod:tag", the '#' is dropped and the
            // plate matches any entity whose type is in that tag.
            if (value.startsWith("#")) {
                var tag = TagKey.create(
                        Registries.ENTITY_TYPE,
                        ResourceLocation.parse(value.substring(1))
                );
                return Optional.of(new Detects(entity -> entity.getType().is(tag)));
            }
            Predicate<Entity> filter = switch (value) {
                case "players" -> Player.class::isInstance;
                // Matches any living entity, so players count here as well.
                case "mobs" -> LivingEntity.class::isInstance;
                case "everything" -> entity -> true;
                // Any other value is a configuration error, and the message names the offending
                // part.
                default -> throw new IllegalArgumentException(
                        "Unknown pressure plate detects value '" + value + "' in " + part
                                + "; expected everything, mobs, players, or #<entity type tag>"
                );
            };
            return Optional.of(new Detects(filter));
        }
    }

    public static class DetectorPressurePlate extends PressurePlateBlock {
        private final Detects detects;

        public DetectorPressurePlate(
                BlockSetType type,
                Detects detects,
                BlockBehaviour.Properties properties
        ) {
            super(type, properties);
            this.detects = detects;
        }

        @Override
        protected int getSignalStrength(Level level, BlockPos pos) {
            var entities = level.getEntitiesOfClass(
                    Entity.class,
                    TOUCH_AABB.move(pos),
                    entity -> !entity.isSpectator() &&
                              !entity.isIgnoringBlockTriggers() &&
                              detects.filter().test(entity)
            );
            // The output is all-or-nothing: full strength 15 when at least one entity in the touch
            // box passes the filter, otherwise 0. Spectators and entities that ignore block
            // triggers never count.
            return entities.isEmpty() ? 0 : 15;
        }
    }
}
