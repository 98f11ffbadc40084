/*
 * Four IO modes, each pairing an insert flag and an extract flag, used to limit FluidStorage views
 * and serialized by their lower-case names through the codec.
 */
package zone.moddev.mc.lib.api.capabilities;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum IoMode implements StringRepresentable {
    DISABLED(false, false),
    INPUT(true, false),
    OUTPUT(false, true),
    BOTH(true, true);

    public static final Codec<IoMode> CODEC = StringRepresentable.fromEnum(IoMode::values);
    private final boolean insert;
    private final boolean extract;

    IoMode(boolean insert, boolean extract) {
        this.insert = insert;
        this.extract = extract;
    }

    public boolean canInsert() { return insert; }
    public boolean canExtract() { return extract; }
    /**
     * Cycles in declaration order, so BOTH wraps back to DISABLED.
     */
    public IoMode next() { return values()[(ordinal() + 1) % values().length]; }

    @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
