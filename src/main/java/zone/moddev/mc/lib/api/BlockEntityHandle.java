/*
 * Wraps one prepared block entity and its block, and supplies the BlockEntityType once the owner
 * has registered it. register() queues the type into the caller's DeferredRegister once and keeps
 * the returned holder. get() reads the type through that holder and throws if register() has not
 * run or the registry has not yet bound the holder. binding() passes this handle as the type
 * supplier, so a binding can be made before registration and resolves the type later.
 */
package zone.moddev.mc.lib.api;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import zone.moddev.mc.lib.common.factories.BlockEntityFactories;

/** User-owned block-entity registry handle. */
public final class BlockEntityHandle<E extends BlockEntity> implements Supplier<BlockEntityType<E>> {

    private final BlockEntityFactories factories;
    private final BlockEntityFactories.Prepared<E> prepared;
    private final Supplier<? extends Block> block;
    /**
     * Null until register() runs; it is set once and never cleared.
     */
    private DeferredHolder<BlockEntityType<?>, BlockEntityType<E>> holder;

    public BlockEntityHandle(BlockEntityFactories factories, BlockEntityFactories.Prepared<E> prepared,
            Supplier<? extends Block> block) {
        this.factories = Objects.requireNonNull(factories);
        this.prepared = Objects.requireNonNull(prepared);
        this.block = Objects.requireNonNull(block);
    }

    public BlockEntityFactories.Prepared<E> prepared() {
        return prepared;
    }

    /**
     * Synchronized so that two threads cannot both see a null holder and queue the type twice; a
     * second call throws instead.
     */
    public synchronized DeferredHolder<BlockEntityType<?>, BlockEntityType<E>> register(
            DeferredRegister<BlockEntityType<?>> register) {
        if (holder != null) {
            throw new IllegalStateException("Block entity already registered: " + prepared.definition().name());
        }
        holder = factories.queue(register, prepared, block);
        return holder;
    }

    /**
     * Empty before register(); present afterwards even if the registry has not bound the holder
     * yet.
     */
    public Optional<DeferredHolder<BlockEntityType<?>, BlockEntityType<E>>> holder() {
        return Optional.ofNullable(holder);
    }

    public void verifyRegistered() {
        // Both checks are needed: a holder exists as soon as register() runs, but it only resolves
        // once the registry has bound it.
        if (holder != null && holder.isBound()) {
            return;
        }
        throw new IllegalStateException(
                "Unregistered block entity handle: " + prepared.definition().name()
                        + "; pass the owning mod's block-entity register to handle.register(register)");
    }

    @Override
    public BlockEntityType<E> get() {
        verifyRegistered();
        return holder.get();
    }

    public BlockEntityBinding<E> binding() {
        return new BlockEntityBinding<>(prepared, this);
    }
}
