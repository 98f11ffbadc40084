/*
 * Keeps block-entity factories by ID and turns definitions into BlockEntityType objects in three
 * steps. First, register stores a factory. Second, prepare looks up the factory named by the
 * definition, checks its class and decodes the definition's factory data into settings, giving a
 * Prepared. Third, queue hands the Prepared to a DeferredRegister, which builds the type once the
 * block can be resolved. Prepared closes over the definition and settings, so later create and
 * ticker calls reach the factory with exactly that data. Bad factory data fails in prepare, before
 * anything is queued.
 */
package zone.moddev.mc.lib.common.factories;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import zone.moddev.mc.lib.common.types.MMDBlockEntity;

/** Typed registry of block-entity factories. */
public final class BlockEntityFactories {
    /**
     * Concurrent map, so registrations and lookups from different threads see a consistent table.
     */
    private final ConcurrentHashMap<ResourceLocation, BlockEntityFactory<?, ?>> factories = new ConcurrentHashMap<>();

    public <E extends BlockEntity, S> void register(ResourceLocation id, BlockEntityFactory<E, S> factory) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(factory);
        Objects.requireNonNull(factory.blockEntityClass());
        Objects.requireNonNull(factory.settingsCodec());
        // putIfAbsent keeps the first factory; a second registration under the same ID throws and
        // leaves the map unchanged.
        if (factories.putIfAbsent(id, factory) != null) throw new IllegalArgumentException("Duplicate block entity factory: " + id);
    }

    public <E extends BlockEntity> Prepared<E> prepare(MMDBlockEntity definition, Class<E> expectedClass) {
        return prepare(definition, expectedClass, JsonOps.INSTANCE);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> Prepared<E> prepare(MMDBlockEntity definition, Class<E> expectedClass, DynamicOps<JsonElement> ops) {
        BlockEntityFactory<?, ?> factory = factories.get(definition.factory());
        if (factory == null) throw new IllegalArgumentException("Unknown block entity factory: " + definition.factory());
        // Class identity, not assignability: a factory producing a subclass, requested as
        // BlockEntity.class, is rejected.
        if (factory.blockEntityClass() != Objects.requireNonNull(expectedClass)) {
            throw new IllegalArgumentException("Wrong block entity class for " + definition.factory());
        }
        return capture(definition, (BlockEntityFactory<E, ?>) factory, ops);
    }

    @SuppressWarnings("unchecked")
    public Prepared<? extends BlockEntity> prepare(MMDBlockEntity definition) {
        BlockEntityFactory<?, ?> factory = factories.get(definition.factory());
        if (factory == null) throw new IllegalArgumentException("Unknown block entity factory: " + definition.factory());
        // Passes the factory's own class, so the identity check in the typed overload always holds
        // here.
        return prepare(definition, (Class) factory.blockEntityClass());
    }

    @SuppressWarnings("unchecked")
    private static <E extends BlockEntity, S> Prepared<E> capture(MMDBlockEntity definition,
            BlockEntityFactory<E, S> factory, DynamicOps<JsonElement> ops) {
        // A decode failure becomes an exception naming the definition and factory, e.g. "mod:tank
        // factory mod:basic: <codec message>".
        S settings = definition.factoryData().decode(factory.settingsCodec(), ops)
                .getOrThrow(message -> new IllegalArgumentException(definition.name() + " factory " + definition.factory() + ": " + message));
        return new Prepared<>(definition, factory, settings);
    }

    public <E extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<E>> queue(
            DeferredRegister<BlockEntityType<?>> registry, Prepared<E> prepared,
            Supplier<? extends Block> block) {
        // The definition's namespace must match the register's, because only the name's path is
        // used as the registry key below.
        if (!registry.getNamespace().equals(prepared.definition().name().getNamespace())) {
            throw new IllegalArgumentException("Block entity definition belongs to another registry namespace");
        }
        Objects.requireNonNull(block);
        // This supplier runs when the register fires, so the block is resolved and compared only
        // then, not at queue time.
        return registry.register(prepared.definition().name().getPath(), () -> {
            Block actual = Objects.requireNonNull(block.get());
            // The supplied block's registry key must equal the block named in the definition;
            // otherwise no type is built.
            if (!Objects.equals(BuiltInRegistries.BLOCK.getKey(actual), prepared.definition().block())) {
                throw new IllegalArgumentException("Block entity definition belongs to another block: "
                        + prepared.definition().block());
            }
            return prepared.buildType(actual);
        });
    }

    /**
     * Result of prepare: the settings type S is hidden inside the constructor and ticker closures,
     * so only the entity type remains visible.
     */
    public static final class Prepared<E extends BlockEntity> {
        private final MMDBlockEntity definition;
        private final Class<E> blockEntityClass;
        private final Constructor<E> constructor;
        private final Function<Level, BlockEntityTicker<E>> ticker;

        private <S> Prepared(MMDBlockEntity definition, BlockEntityFactory<E, S> factory, S settings) {
            this.definition = definition;
            this.blockEntityClass = factory.blockEntityClass();
            this.constructor = (type, position, state) -> factory.create(type, position, state, definition, settings);
            this.ticker = level -> factory.ticker(level, definition, settings);
        }

        public MMDBlockEntity definition() { return definition; }
        public Class<E> blockEntityClass() { return blockEntityClass; }

        public E create(BlockEntityType<E> type, BlockPos position, BlockState state) {
            // Rejects states of blocks the type was not built for, before the factory is called.
            if (!type.isValid(state)) throw new IllegalArgumentException("Unsupported block state for " + definition.name());
            E entity = blockEntityClass.cast(Objects.requireNonNull(
                    constructor.create(type, position, state), "Block entity factory returned null"));
            // Type and state are compared by identity, and position by equals; this catches a
            // factory that ignored the supplied arguments.
            if (entity.getType() != type || !entity.getBlockPos().equals(position) || entity.getBlockState() != state) {
                throw new IllegalStateException("Block entity factory must use the supplied type, position and state: "
                        + definition.factory());
            }
            return entity;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public BlockEntityType<E> buildType(Block block) {
            // The block must implement EntityBlock for its entities to be created through this
            // type.
            if (!(block instanceof EntityBlock)) throw new IllegalArgumentException("Block must implement EntityBlock: " + definition.block());
            // The type's supplier needs the type itself, which does not exist until build returns.
            // The holder is therefore filled right after building, and requireNonNull catches a
            // supplier call made before that.
            AtomicReference<BlockEntityType<E>> holder = new AtomicReference<>();
            BlockEntityType<E> type = BlockEntityType.Builder.<E>of((position, state) ->
                            create(Objects.requireNonNull(holder.get()), position, state), block)
                    .build(null);
            holder.set(type);
            return type;
        }

        @SuppressWarnings("unchecked")
        public <T extends BlockEntity> BlockEntityTicker<T> ticker(Level level, BlockEntityType<T> requested, BlockEntityType<E> actual) {
            // A ticker is returned only when the requested type is this exact type; null means the
            // entity does not tick.
            if (requested != actual) return null;
            // The factory's ticker is asked anew on every call and may return null for a given
            // level.
            BlockEntityTicker<E> action = ticker.apply(level);
            return action == null ? null : (world, position, state, blockEntity) ->
                    action.tick(world, position, state, blockEntityClass.cast(blockEntity));
        }
    }

    /**
     * The factory's create signature with the definition and settings already bound.
     */
    @FunctionalInterface private interface Constructor<E extends BlockEntity> {
        E create(BlockEntityType<E> type, BlockPos position, BlockState state);
    }
}
