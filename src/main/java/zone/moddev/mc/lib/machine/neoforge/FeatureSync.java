/*
 * Syncs feature state to clients. updateTag wraps the host's client save under one key, and read
 * unwraps it and reports whether that key was present. send asks the server to resend the block,
 * which delivers the update tag.
 */
package zone.moddev.mc.lib.machine.neoforge;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import zone.moddev.mc.lib.machine.feature.FeatureHost;

/// Shared NeoForge helper for block entities that expose client-visible feature state.
public final class FeatureSync {
    private static final String KEY = "mmdlib_features";

    private FeatureSync() {
    }

    public static CompoundTag updateTag(final FeatureHost host, final HolderLookup.Provider registries) {
        final CompoundTag tag = new CompoundTag();
        tag.put(KEY, host.saveForClient(registries.createSerializationContext(NbtOps.INSTANCE)));
        return tag;
    }

    public static boolean read(
            final FeatureHost host,
            final CompoundTag tag,
            final HolderLookup.Provider registries
    ) {
        // A tag without a compound under the key is ignored, and false tells the caller nothing
        // was loaded.
        if (!tag.contains(KEY, Tag.TAG_COMPOUND)) {
            return false;
        }
        host.loadOnClient(registries.createSerializationContext(NbtOps.INSTANCE), tag.get(KEY));
        return true;
    }

    public static void send(final BlockEntity entity) {
        if (!(entity.getLevel() instanceof final ServerLevel level)) {
            return;
        }
        final BlockState state = entity.getBlockState();
        // Passing the same state twice with only UPDATE_CLIENTS causes a resend without neighbour
        // updates.
        level.sendBlockUpdated(entity.getBlockPos(), state, state, Block.UPDATE_CLIENTS);
    }
}
