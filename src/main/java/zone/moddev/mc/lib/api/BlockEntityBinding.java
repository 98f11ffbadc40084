/*
 * Pairs a prepared block-entity factory with a supplier of its registered type, so that a block
 * creating that entity can be built from one value. as() narrows the generic type after an exact
 * class check, and newBlock() hands both parts to MaterialEntityBlock.
 */
package zone.moddev.mc.lib.api;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import zone.moddev.mc.lib.common.factories.BlockEntityFactories;
import zone.moddev.mc.lib.common.runtime.MaterialEntityBlock;

public record BlockEntityBinding<E extends BlockEntity>(BlockEntityFactories.Prepared<E> prepared,
        Supplier<BlockEntityType<E>> type) {

    /**
     * A null component fails here at construction rather than later, when a block is created.
     */
    public BlockEntityBinding {
        Objects.requireNonNull(prepared);
        Objects.requireNonNull(type);
    }

    public Class<E> blockEntityClass() {
        return prepared.blockEntityClass();
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityBinding<T> as(Class<T> expected) {
        // Compares classes by identity, so a subclass or superclass of the prepared class is
        // rejected too and only an exact match passes.
        if (prepared.blockEntityClass() != expected) {
            throw new IllegalArgumentException("Block entity " + prepared.definition().name() + " is "
                    + prepared.blockEntityClass().getName() + ", not " + expected.getName());
        }
        // The unchecked cast holds only because the identity check above showed that E and T are
        // the same class.
        return (BlockEntityBinding<T>) this;
    }

    public MaterialEntityBlock<E> newBlock(BlockBehaviour.Properties properties) {
        return new MaterialEntityBlock<>(properties, prepared, type);
    }
}
