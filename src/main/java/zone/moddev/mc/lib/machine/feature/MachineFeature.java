package zone.moddev.mc.lib.machine.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;

/**
 * One persistent part of a machine, identified by a stable string key.
 */
public interface MachineFeature<S> {
    /**
     * Used as the save and sync map key and for lookups, so it must be unique per host and stay
     * the same across saves.
     */
    String key();

    Codec<S> codec();

    S state();

    void restore(S state);

    default void restoreResources(HolderLookup.Provider registries) {
    }

    default void reset() {
    }

    default boolean syncsToClient() {
        return false;
    }

    /**
     * By default the client gets the full state; override this to send less.
     */
    default S clientState() {
        return state();
    }

    default void restoreOnClient(S state) {
        restore(state);
    }

    default void tick(FeatureHost machine) {
    }

    /** Runs instead of {@link #tick} while the host ticks with its features disabled. */
    default void suspended(FeatureHost machine) {
    }
}
