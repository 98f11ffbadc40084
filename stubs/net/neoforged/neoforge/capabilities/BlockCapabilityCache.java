// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapabilityCache: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.capabilities;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Queries one capability at a fixed position each time; answers nothing while the validity check fails. */
public final class BlockCapabilityCache<T, C> {
    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private final BooleanSupplier isValid;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context,
                                 BooleanSupplier isValid) {
        this.capability = capability;
        this.level = level;
        this.pos = pos;
        this.context = context;
        this.isValid = isValid;
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos,
                                                           C context, BooleanSupplier isValid, Runnable invalidationListener) {
        // Nothing here invalidates capabilities, so the listener is never called.
        return new BlockCapabilityCache<>(capability, level, pos, context, isValid);
    }

    public T getCapability() {
        return isValid.getAsBoolean() ? capability.getCapability(level, pos, null, null, context) : null;
    }
}
