package zone.moddev.mc.lib.api.capabilities;

import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One {@link RelativeFace relative face} to an {@link IoMode} for a resource: the side config a
 * machine exposes. Modes are stored relative to the machine facing, so they survive rotation.
 *
 * <p>A resource can declare some faces not viable ({@link #disabledFaces}); those are forced
 * {@link IoMode#DISABLED} and never react to {@link #set}/{@link #cycle}.
 */
public final class SideConfig {

    /**
     * Persisted as a map from relative face to mode. Parse accepts the subset present and leaves the
     * rest disabled. Disabled faces are not part of the codec.
     */
    public static final Codec<SideConfig> CODEC = Codec.unboundedMap(RelativeFace.CODEC, IoMode.CODEC)
            .xmap(SideConfig::new, config -> config.modes);

    /**
     * Always holds all six faces; both constructors fill every entry.
     */
    private final EnumMap<RelativeFace, IoMode> modes = new EnumMap<>(RelativeFace.class);
    /** The faces that aren't viable, as a {@link FaceMask}; forced {@link IoMode#DISABLED}. */
    private int disabledFaces;
    /**
     * A no-op default, so changes can always run the callback.
     */
    private Runnable onChange = () -> {
    };

    public SideConfig(IoMode fill) {
        for (RelativeFace face : RelativeFace.values()) {
            modes.put(face, fill);
        }
    }

    public SideConfig(Map<RelativeFace, IoMode> map) {
        // Faces missing from the map stay DISABLED.
        this(IoMode.DISABLED);
        modes.putAll(map);
    }

    /** Sets the callback run whenever the config changes. */
    public SideConfig onChange(Runnable onChange) {
        this.onChange = onChange;
        return this;
    }

    /**
     * Declare the faces this resource can't act from, forcing them {@link IoMode#DISABLED} and refusing
     * further changes. Fires {@link #onChange} once if the set changes.
     */
    public SideConfig disabledFaces(Set<RelativeFace> local) {
        int mask = FaceMask.of(local);
        // Firing only on a new mask. A face dropped from the mask keeps DISABLED until it is set
        // again.
        if (mask != disabledFaces) {
            disabledFaces = mask;
            for (RelativeFace face : RelativeFace.values()) {
                if (!faceAvailable(face)) {
                    modes.put(face, IoMode.DISABLED);
                }
            }
            onChange.run();
        }
        return this;
    }

    /** The disabled-face mask. */
    public int disabledFaceMask() {
        return disabledFaces;
    }

    public boolean faceAvailable(RelativeFace face) {
        // The mask is indexed by ordinal, so reordering the constants changes which faces a given
        // mask disables.
        return FaceMask.available(disabledFaces, face.ordinal());
    }

    /** The mode for one relative face; an unviable face always reads {@link IoMode#DISABLED}. */
    public IoMode get(RelativeFace face) {
        return faceAvailable(face) ? modes.get(face) : IoMode.DISABLED;
    }

    /** Sets a face's mode; ignored (no-op) for an unviable face. Fires {@link #onChange} only on an actual change. */
    public SideConfig set(RelativeFace face, IoMode mode) {
        if (!faceAvailable(face)) {
            return this;
        }
        // put returns the previous mode; the callback runs only when it differs.
        if (modes.put(face, mode) != mode) {
            onChange.run();
        }
        return this;
    }

    /** Advance a face one step, returning the new mode; a disabled face stays {@link IoMode#DISABLED}. */
    public IoMode cycle(RelativeFace face) {
        if (!faceAvailable(face)) {
            return IoMode.DISABLED;
        }
        // Disabled sits in the cycle like any other mode; only unviable faces are pinned.
        IoMode next = get(face).next();
        set(face, next);
        return next;
    }

    /** The mode for an absolute side, for a given orientation. */
    public IoMode mode(Direction facing, Direction side) {
        // A null side is the face-less query and gets BOTH, matching the capability registration.
        return side == null ? IoMode.BOTH : get(RelativeFace.of(facing, side));
    }

    /** The mode for an absolute side, reading the orientation off a block state. */
    public IoMode mode(BlockState state, Direction side) {
        return mode(RelativeFace.facing(state), side);
    }

    /**
     * Replaces the whole config in place, keeping this instance's disabled faces, so the new config
     * can't override a blocked face.
     */
    public void copyFrom(SideConfig other) {
        for (RelativeFace face : RelativeFace.values()) {
            // Reading through other.get means other's unviable faces also copy as DISABLED. A
            // decoded config carries no mask, so copying into the live one keeps the live mask.
            // This does not run onChange.
            modes.put(face, faceAvailable(face) ? other.get(face) : IoMode.DISABLED);
        }
    }
}
